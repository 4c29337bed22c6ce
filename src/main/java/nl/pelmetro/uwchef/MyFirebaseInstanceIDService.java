/*
 * Runs when Firebase issues a new instance ID token, and passes that token with the application
 * context to NetworkingHelper.registerToken each time it changes.
 */
package nl.pelmetro.uwchef;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        NetworkingHelper helper = new NetworkingHelper();
        helper.registerToken(getApplicationContext(), refreshedToken);
    }
}
