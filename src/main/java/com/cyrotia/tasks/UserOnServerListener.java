/*
 * Login results arrive via onAfterRequest, registration results via onAfterRegistration.
 */
package com.cyrotia.tasks;

import com.cyrotia.model.User;

public interface UserOnServerListener {
	void onAfterRequest(User user);
    void onAfterRegistration(String result);
}
