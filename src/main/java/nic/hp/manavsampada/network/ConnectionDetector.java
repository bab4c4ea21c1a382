package nic.hp.manavsampada.network;

import android.content.Context;

/*
 * The same connection check, under the name the sign-in screen and some fragments import.
 */
public class ConnectionDetector extends nic.hp.manavsampada.utils.ConnectionDetector {

    public ConnectionDetector(Context context) {
        super(context);
    }
}
