package com.sonyericsson.twitter;

/**
 * Converts XML text to a User object.
 */
public final class UserParser
{
	/**
	 * Used to parse the XML text.
	 */
	private XmlParser parser = new XmlParser();
	
	/**
	 * Takes the XML text and returns it as a User.
	 * 
	 * @param xml The XML describing the user.
	 * @return The user from the XML.
	 */
	public final User parseUser(String xml)
	{
		// The parser is a shared field, so calls on one UserParser must not overlap.
		parser.setDocument(xml);
		User user = new User();
		
		user.name = parser.getElementText(0, "name");
		user.screenName = parser.getElementText(0, "screen_name");
		// Screen names are compared ignoring case, so any capitalisation matches the current
		// account.
		user.ownProfile = user.screenName.equalsIgnoreCase(Twitter2.getAPI().getUsername());
		user.location = parser.getElementText(0, "location");
		user.followersCount = parser.getElementText(0, "followers_count");
		user.friendsCount = parser.getElementText(0, "friends_count");
		user.statusesCount = parser.getElementText(0, "statuses_count");
		user.avatarUrl = parser.getElementText(0, "profile_image_url");
		parser.getElementText(0, "id");
		user.isProtected = parser.getElementText(0, "protected").equalsIgnoreCase("true");
		user.url = parser.getElementText(0, "url");
		
		// The parser is reused, so its document is reset once every field has been read.
		parser.setDocument(null);
		
		return user;
	}
}
