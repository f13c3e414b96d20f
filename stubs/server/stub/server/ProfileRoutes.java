package stub.server;

import static stub.server.Http.fail;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;

import org.json.JSONObject;

import mam.reader.ilibrary.API.API;

/** The profile's password change (dashboard.EditPasswordDialog). */
class ProfileRoutes {

    static void register(StubServer s) {
        s.on(API_PORT, "POST", API.USER_EDIT_PASSWORD_POST, ProfileRoutes::editPassword);
    }

    /** Body {"access_token","old_password","new_password"}; the session stays signed in. */
    static Object editPassword(Http r) throws Exception {
        JSONObject u = r.user();
        String password = r.param("new_password");
        if (!u.optString("password").equals(r.param("old_password"))) {
            throw fail(400, "Wrong current password");
        }
        if (password.isEmpty()) {
            throw fail(400, "Enter a new password");
        }
        u.put("password", password);
        return ok(true);
    }
}
