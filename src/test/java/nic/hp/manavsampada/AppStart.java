package nic.hp.manavsampada;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The README's start command: starts the stand-in server, launches the app as its host does and prints
 * the sign-in screen; given -Dcode=... -Dpassword=... it signs in and prints the screen that follows.
 * Not a test: Maven runs it only when asked for with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void start() {
        MainActivity main = startApp();
        print("Sign-in screen", main);
        // Without -Dcode, only the sign-in screen is printed. The password defaults to "".
        String code = System.getProperty("code");
        if (code != null) {
            print("After sign-in as " + code, signIn(main, code, System.getProperty("password", "")));
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("==== " + title + " ====");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView too. It prints the hint with
        // the typed text.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof android.widget.Spinner) {
            android.widget.Spinner spinner = (android.widget.Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println((i == spinner.getSelectedItemPosition() ? "(*) " : "( ) ") + spinner.getItemAtPosition(i));
            }
        }
        // A Spinner is a ViewGroup. Its items were already printed above, with the selected one
        // marked, so its children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.widget.Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
