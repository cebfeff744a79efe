/*
 * Holds one XML component's node, template and instance ids, name and parser, behind a single
 * shared current instance: getInstance creates an empty one on first use, setComponentData fills
 * it, and setCurrentInstance swaps in another.
 */
package net.dravafen.papertrell.baselibrary;

import org.dom4j.Node;

public class ComponentData {
	
		private String instanceId;
		private String templateId;
		private String compName;
		private Node componentNode;
		private XMLParser xmlParser;
		
		private static final long serialVersionUID = 1L;
		
		private static ComponentData currentInstance;

		/**
		 * Lazily creates the instance with no locking; its getters return null until
		 * setComponentData runs.
		 */
		public static ComponentData getInstance()
		{
			if (currentInstance == null)
			{
				currentInstance = new ComponentData();
			}
			return currentInstance;
		}
		
		public static void setCurrentInstance(ComponentData cmpntdata)
		{
			currentInstance = cmpntdata;
		}
		
		public void setComponentData(Node node, String templateX , String instanceD, String compname, XMLParser xmlParser)
		{
			componentNode = node;
			templateId = templateX;
			instanceId = instanceD;
			compName =  compname;
			this.xmlParser = xmlParser;
		}
		
		public Node getComponentNode()
		{
			return componentNode;
		}
		
		public String getTemplateID()
		{
			return templateId;
		}
		
		public String getInstanceID()
		{
			return instanceId;
		}
		
		public String getComponentName()
		{
			return compName;
		}
		
		public XMLParser getXmlParser() {
			return xmlParser;
		}
}
