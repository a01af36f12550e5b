package com.pelberix.adobepass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.pelberix.adobepass.interfaces.AdobePassListener;
import com.pelberix.adobepass.utilities.Authorizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdobePassTest {
    @Test
    public void aRefusedTokenFailsTheAuthorizationWithItsCodeOrTheLogin() throws Exception {
        List<String> calls = new ArrayList<>();
        AdobePass adobePass = new AdobePass();
        adobePass.setResultListener(recorder(calls));
        adobePass.auth = new Authorizer(RuntimeEnvironment.getApplication());
        adobePass.addAuthorizeActionListener();

        adobePass.auth.propertyChange(new PropertyChangeEvent(this,
                "Authorizer.PROPERTY_ERROR_NOT_AUTHORIZED", null, "403::Not::authorized"));

        assertEquals(Arrays.asList("onAuthorizationFailed[403, Not::authorized]"), calls);
        // a login whose token the provider refuses fails
        calls.clear();
        adobePass.addLoginActionListener();
        adobePass.auth.propertyChange(new PropertyChangeEvent(this,
                "Authorizer.PROPERTY_ERROR_NOT_AUTHORIZED", null, "403::Not authorized"));
        assertEquals(Arrays.asList("onLoginFailednull"), calls);
    }

    @Test
    public void aTokenFetchThatFailsAfterTheWebPageHidesTheSpinner() throws Exception {
        List<String> calls = new ArrayList<>();
        AdobePass adobePass = new AdobePass();
        adobePass.setResultListener(recorder(calls));
        adobePass.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        adobePass.auth = new Authorizer(RuntimeEnvironment.getApplication()) {
            @Override
            public void getAuthenticationToken() throws Exception {
                throw new Exception("offline");
            }
        };

        adobePass.onWebviewCallbackSuccess();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        adobePass.handleWebViewResult(Activity.RESULT_OK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("onLoginFailednull", "onLoginFailed[java.lang.Exception: offline]"), calls);
    }

    private AdobePassListener recorder(List<String> calls) {
        return (AdobePassListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AdobePassListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
    }
}
