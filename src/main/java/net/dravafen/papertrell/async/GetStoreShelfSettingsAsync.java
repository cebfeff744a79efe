/*
 * Refreshes the local bookshelf configuration from the server in the background. When the network
 * is up, the downloaded shelf settings are kept only if they are valid XML, and they are saved as
 * newshelves.xml. Whenever that file exists, it is parsed into mapNewComponentProperties and
 * merged into app.xml. Existing property elements are updated through updatePropertyNode, which
 * removes each matched key from the map, so the second loop appends only keys that app.xml lacked.
 * URL values trigger image downloads into the Media folder, and the listener learns only whether a
 * valid response arrived on this run.
 */
package net.dravafen.papertrell.async;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.interfaces.GetShelfSettingsListener;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetStoreShelfSettingsAsync extends AsyncTask<Void, Void, Void> {
	Context mContext;
	GetShelfSettingsListener getShelfSettingsListener = null;
	/**
	 * Set only when the server returned well-formed XML and is reported in onPostExecute, so it
	 * stays false offline even if a pending newshelves.xml is merged.
	 */
	boolean isResponseValid = false;
	MyShelfUtils myShelfutils = null;
	/**
	 * Downloaded properties keyed by name; entries are removed as they are matched against
	 * app.xml, leaving only new ones to append.
	 */
	HashMap<String, String> mapNewComponentProperties = null;

	public GetStoreShelfSettingsAsync(Context mContext) {
		this.mContext = mContext;
		init();
	}

	public GetStoreShelfSettingsAsync(Context mContext,
			GetShelfSettingsListener getShelfSettingsListener) {
		this.mContext = mContext;
		this.getShelfSettingsListener = getShelfSettingsListener;
		init();
	}

	private void init() {
		myShelfutils = new MyShelfUtils();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {

		String strNewShelfPath;

		try {
			strNewShelfPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
					+ "/newshelves.xml";
			// Offline runs skip the download but still fall through to the merge below, so a
			// newshelves.xml left by an earlier failed merge is retried.
			if (Utils.checkNetworkStatus(mContext)) {

				InputStream inputStream = SocialLayer.getShelfSettings(
						PapyrusConst.BOOK_SHELF_ID, MBConst.ACCESS_TOKEN);

				if (inputStream != null) {
					String xmlString = Utils.convertStreamToString(inputStream);
					// Invalid responses are discarded and never overwrite a pending
					// newshelves.xml.
					if (Utils.isValidXML(xmlString)) {
						isResponseValid = true;
						InputStream inputStream1 = new ByteArrayInputStream(
								xmlString.getBytes());
						FileUtils.writeToSDCard(inputStream1, strNewShelfPath);
					}

				}

			}

			if (FileUtils.fileExists(strNewShelfPath)) {
				String strAppXML = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
						+ "/app.xml";
				// The current app.xml is the document being edited; the downloaded file only
				// supplies values.
				InputStream inputStream = TextUtils
						.readToInputStream(strAppXML);
				mapNewComponentProperties = Utils.parseBookShelfAppXML(false,
						strNewShelfPath, mContext, false);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				try {
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(inputStream);
					NodeList propertiesNodeList = doc
							.getElementsByTagName("property");

					Element propertyElement;
					String pName;
					// Merge the downloaded shelf settings into the existing properties
					for (int i = 0; i < propertiesNodeList.getLength(); i++) {
						propertyElement = (Element) propertiesNodeList.item(i);
						pName = propertyElement.getAttribute("name");
						// This must run before the append loop, because updatePropertyNode deletes
						// each matched key from the map.
						String strPropertyNode = updatePropertyNode(pName,
								propertyElement.getAttribute("value"));
						// Both attributes are removed and name is set back; value is restored only
						// when a merged value exists, so a null result leaves the property without
						// a value.
						propertyElement.removeAttribute("name");
						propertyElement.removeAttribute("value");
						propertyElement.setAttribute("name", pName);
						if (strPropertyNode != null) {
							propertyElement.setAttribute("value", strPropertyNode);
						}
					}
					// Only the first properties element receives the appended entries.
					Element propertiesNode = (Element) doc.getElementsByTagName(
							"properties").item(0);

					// Append the properties that did not exist yet
					for (Map.Entry<String, String> mapProperty : mapNewComponentProperties
							.entrySet()) {
						propertyElement = doc.createElement("property");
						propertyElement.setAttribute("name", mapProperty.getKey());
						if (mapProperty.getValue() != null) {
							propertyElement.setAttribute("value",
									mapProperty.getValue());
						}
						propertiesNode.appendChild(propertyElement);
					}
					String strNewAppXML = myShelfutils.ConvertToString(doc);
					// An empty serialization skips both the write and the second parse, but
					// newshelves.xml is still deleted below.
					if (!android.text.TextUtils.isEmpty(strNewAppXML)) {
						myShelfutils.copyFileAsset(strNewAppXML);
						Utils.parseBookShelfAppXML(false,
								PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY,
								mContext, true);
					}
					// Reached only if nothing above threw; otherwise the file stays for the next
					// run to merge again.
					FileUtils.deleteFile(new File(strNewShelfPath));
				} catch (Exception e) {
					Utils.Logd("GetStoreShelfSettingsAsync",
							"GetStoreShelfSettingsAsync > doInBackground :-"
									+ e.getLocalizedMessage());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		} catch (Exception e) {
			// ignored
		}

		return null;
	}

	/**
	 * Chooses the value to store for one app.xml property, keeping the local value when nothing
	 * was downloaded for that name. Otherwise, in order: a local image name with a cloud URL
	 * downloads that URL over the local file name and keeps the local value; a valid cloud colour
	 * replaces the value; a cloud URL is downloaded and the value becomes Media/ plus its image
	 * name; any other cloud value replaces the local one. Every branch taken removes the key from
	 * the map.
	 */
	private String updatePropertyNode(String pParameterName,
			String strPropertyValue) {
		String strfinalPropertyvalue = strPropertyValue;
		String strPropertyValueCloud = mapNewComponentProperties
				.get(pParameterName);
		if (strPropertyValueCloud != null) {

			if (myShelfutils.checkIfItsImage(strPropertyValue)
					&& myShelfutils.checkIfUrl(strPropertyValueCloud)) {
				downloadAssetsForShelf(strPropertyValue, strPropertyValueCloud);
				strfinalPropertyvalue = strPropertyValue;
				mapNewComponentProperties.remove(pParameterName);
			} else if (myShelfutils.checkIfValidColor(strPropertyValueCloud)) {
				strfinalPropertyvalue = strPropertyValueCloud;
				mapNewComponentProperties.remove(pParameterName);
			} else if (myShelfutils.checkIfValidColor(strPropertyValue)
					&& myShelfutils.checkIfUrl(strPropertyValueCloud)) {
				downloadAssetsForShelf(strPropertyValueCloud,
						strPropertyValueCloud);
				strfinalPropertyvalue = "Media/"
						+ myShelfutils.returnImageName(strPropertyValueCloud);
				mapNewComponentProperties.remove(pParameterName);
			} else if (myShelfutils.checkIfUrl(strPropertyValueCloud)) {
				downloadAssetsForShelf(strPropertyValueCloud,
						strPropertyValueCloud);
				strfinalPropertyvalue = "Media/"
						+ myShelfutils.returnImageName(strPropertyValueCloud);
				mapNewComponentProperties.remove(pParameterName);
			} else if (myShelfutils.checkIfUrl(strPropertyValueCloud)) {
				downloadAssetsForShelf(strPropertyValueCloud,
						strPropertyValueCloud);
				strfinalPropertyvalue = "Media/"
						+ myShelfutils.returnImageName(strPropertyValueCloud);
				mapNewComponentProperties.remove(pParameterName);
			} else {
				strfinalPropertyvalue = strPropertyValueCloud;
				mapNewComponentProperties.remove(pParameterName);
			}
		}
		return strfinalPropertyvalue;
	}

	/**
	 * Saves the content at strPropertyValueCloud into the Media folder under a name taken from
	 * url, overwriting any file of that name; failures are only logged.
	 */
	private void downloadAssetsForShelf(String url, String strPropertyValueCloud) {
		String strImageName = myShelfutils.returnImageName(url);
		// Prefer an existing high-density variant of the image name
		if (PapyrusConst.SCREEN_DENSITY > 300) {
			String[] imageNameParts = strImageName.split("\\.");
			if (imageNameParts.length > 1
					&& new File(
							PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
									+ File.separator + "/Media/"
									+ imageNameParts[0] + "@2x."
									+ imageNameParts[1]).exists()) {
				strImageName = imageNameParts[0] + "@2x." + imageNameParts[1];
			} else if (imageNameParts.length > 1
					&& new File(
							PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY
									+ File.separator + "/Media/"
									+ imageNameParts[0] + "@xhdpi."
									+ imageNameParts[1]).exists()) {
				strImageName = imageNameParts[0] + "@xhdpi."
						+ imageNameParts[1];
			}
		}
		try {
			File mediaDir = new File(
					PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/Media/");
			File imageFile = new File(mediaDir, strImageName);
			// Rejects names that resolve outside Media, such as ../app.xml, before any connection
			// is opened.
			if (!isInsideFolder(mediaDir, imageFile)) {
				Utils.Loge("Error: ", "Invalid image name: " + strImageName);
				return;
			}
			URL imgUrl = new URL(strPropertyValueCloud);
			URLConnection ucon = imgUrl.openConnection();
			ucon.connect();
			ucon.getContentLength();
			// The bytes are read through a second stream opened from the URL and copied in 1 KB
			// chunks.
			InputStream is = new BufferedInputStream(imgUrl.openStream(), 8192);
			OutputStream os = new FileOutputStream(imageFile, false);
			byte data[] = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			Utils.Loge("Error: ", e.getMessage());
		}
	}

	/**
	 * Compares canonical paths so that .. segments are resolved first; the trailing separator
	 * stops a sibling folder such as Media2 from matching Media.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws java.io.IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// The listener is optional; the one-argument constructor leaves it null.
		if (getShelfSettingsListener != null) {
			getShelfSettingsListener.onShelfSettingsRetrieved(isResponseValid);
		}
	}
}
