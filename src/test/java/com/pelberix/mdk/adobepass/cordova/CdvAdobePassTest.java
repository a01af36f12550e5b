/*
 * Drives the CdvAdobePass plugin from the page's side, through PageBridge, across a whole sign-in:
 * initialize, pick a provider, finish the login page, authorize, then sign out. The two listener
 * callback ids taken at the start collect every later event and provider message. messages drains
 * the results for one id, so each assertion sees only what arrived since the previous one. Each
 * plugin call is followed by idle, so posted main-thread work such as dialogs has run before
 * anything is checked.
 */
package com.pelberix.mdk.adobepass.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.smc.MainActivity;
import com.pelberix.mdk.cordova.adobepass.R;

import org.apache.cordova.engine.PageBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CdvAdobePassTest {
    MainActivity activity;
    PageBridge page;

    @Test
    public void signInJob() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new PageBridge(activity);
        // These ids stay registered, and every later event queues under them until messages or
        // poll takes it.
        String events = page.exec("CdvAdobePass", "setEventListener", "[]");
        String mvpds = page.exec("CdvAdobePass", "setMvpdDataListener", "[]");
        call("setRequestorId", "[\"SMC\"]");
        call("setResourceId", "[\"live\"]");

        // With a wrong keystore password initialize must fail, and it must then succeed once the
        // right password is set.
        call("setKeystorePassword", "[\"wrong\"]");
        call("initialize", "[]");
        assertEquals("[InitializationFailed]", messages(events));
        call("setKeystorePassword", "[\"adobepass\"]");
        call("initialize", "[]");
        assertEquals("[InitializationSuccess]", messages(events));

        call("login", "[]");
        ListView providers = (ListView) dialog("providerSelectionDialog").getView();
        for (int i = 0; i < providers.getChildCount(); i++) {
            TextView name = providers.getChildAt(i).findViewById(R.id.providerName);
            if (name.getText().toString().equals("Stand-in Fiber")) {
                providers.performItemClick(providers.getChildAt(i), i, i);
            }
        }
        // Lets the provider dialog give way to the login web view dialog before that dialog is
        // looked up.
        idle();
        WebView login = (WebView) dialog("webviewDialog").getView();
        // The chosen provider's id must appear in the URL the login web view was sent to.
        assertTrue(shadowOf(login).getLastLoadedUrl().contains("mso_id=StandInFiber"));
        visit(login, "adobepass://android.app");
        assertEquals("[LoginSuccess]", messages(events));

        call("getMvpdDetails", "[]");
        // get(0) takes the first provider message, a JSON object with a displayName.
        JSONObject mvpd = new JSONObject(page.poll(mvpds).get(0).message);
        assertEquals("Stand-in Fiber", mvpd.getString("displayName"));
        call("authorize", "[]");
        call("autoLogin", "[]");
        // Both events arrive in call order, because each call is idled before the next one starts.
        assertEquals("[AuthorizationSuccess, LoginSuccess]", messages(events));

        // the hidden logout page never loads here, so no LogoutSuccess; the user is signed out
        call("logout", "[]");
        call("autoLogin", "[]");
        // Once signed out, autoLogin must report LoginFailed.
        assertEquals("[LoginFailed]", messages(events));
    }

    void call(String action, String args) throws Exception {
        page.exec("CdvAdobePass", action, args);
        idle();
    }

    /**
     * Advances the main looper's clock by 100 ms, running every task due by then.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    Fragment dialog(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The page goes to url, as a WebView's client sees it. */
    void visit(WebView view, String url) {
        // Loads the URL only when the client lets it through, as a real WebView does when
        // shouldOverrideUrlLoading returns false.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        idle();
    }

    /**
     * Joins the messages with List.toString; two events give, for example, "[AuthorizationSuccess,
     * LoginSuccess]".
     */
    String messages(String callbackId) throws Exception {
        List<String> messages = new ArrayList<>();
        for (PageBridge.Result result : page.poll(callbackId)) {
            messages.add(result.message);
        }
        return messages.toString();
    }
}
