/*
 * Holder for one user action: target instance, context key and name, modification date, and the
 * acting user's id, display name and profile url, in public fields filled by the constructor.
 */
package net.dravafen.papertrell.sociallayer;

public class UserActionData 
{
	public String instanceID, contextKey, dateModified, userID, displayName, profileUrl, contextName;
	
	public UserActionData (String instanceID, String contextKey, String dateModified, String userID, String displayName, String profileUrl, String contextName)
	{
		this.instanceID = instanceID;
		this.contextKey = contextKey;
		this.dateModified = dateModified;
		this.userID = userID;
		this.displayName = displayName;
		this.profileUrl = profileUrl;
		this.contextName = contextName;
	}
}
