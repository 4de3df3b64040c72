package vkc.external;

import vkc.db.entities.VKCUser;
import vkc.db.helper.UserHelper;

/**
 * A user of the external API, logged in as on the login page.
 */
public class VKCUserDAO {

	private VKCUser intUser;

	private VKCUserDAO(VKCUser intUser) {
		this.intUser = intUser;
	}

	/**
	 * @throws VKCExternalException with code 2 when UserHelper.authenticate refuses the user
	 */
	public static VKCUserDAO login(String username, String password) throws VKCExternalException {
		try {
			return new VKCUserDAO(UserHelper.authenticate(username, password, null));
		} catch (Exception e) {
			throw new VKCExternalException(2, e);
		}
	}

	/**
	 * @return the application's user behind this one
	 */
	public VKCUser getIntUser() {
		return intUser;
	}
}
