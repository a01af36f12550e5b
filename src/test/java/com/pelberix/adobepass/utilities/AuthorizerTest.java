package com.pelberix.adobepass.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.api.AccessEnablerDelegate;
import com.pelberix.adobepass.api.AdobePassHelper;
import com.pelberix.adobepass.api.AdobePassHelper.TaskType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AccessEnabler answers, as the delegate posts them, through AdobePassHelper to Authorizer's events. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizerTest {
    Authorizer authorizer;
    AccessEnablerDelegate delegate;
    List<String> events = new ArrayList<>();
    Object lastValue;

    @Before
    public void setUp() throws Exception {
        authorizer = new Authorizer(RuntimeEnvironment.getApplication());
        authorizer.addPropertyChangeListener(event -> {
            events.add(event.getPropertyName());
            lastValue = event.getNewValue();
        });
        Field handler = AdobePassHelper.class.getDeclaredField("_accessEnablerHandler");
        handler.setAccessible(true);
        delegate = new AccessEnablerDelegate((Handler) handler.get(authorizer.adobePass));
    }

    @Test
    public void authenticationStatusAndTokenFollowTheTaskType() {
        answer(TaskType.Logout, () -> delegate.setAuthenticationStatus(0, null));
        answer(TaskType.LogoutBeforeLogin, () -> delegate.setAuthenticationStatus(0, null));
        answer(TaskType.LogoutBeforeLogin, () -> delegate.setAuthenticationStatus(1, null));
        answer(TaskType.RequestAuthorizationTokenForDownload, () -> delegate.setToken("token", "live"));
        answer(TaskType.RequestAuthorizationTokenForPlayback, () -> delegate.setToken("token", "live"));

        assertEquals(Arrays.asList(Authorizer.LOGOUT_SUCCESS, Authorizer.AUTHORIZATION_SUCCESS), events);
    }

    @Test
    public void notAuthorizedCarriesCodeAndDescriptionAndOtherPagesAreIgnored() {
        delegate.tokenRequestFailed("live", "403", "Not authorized");
        delegate.navigateToUrl("https://sp.example/other?redirect_url=adobepass%3A%2F%2Fandroid.app");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Authorizer.AUTHORIZATION_FAIL), events);
        assertEquals("403::Not authorized", lastValue);
    }

    @Test
    public void providersSurviveTheirSerialisation() throws Exception {
        delegate.displayProviderDialog(new ArrayList<>(Arrays.asList(
                new Mvpd("Cable", "Cable TV", "https://sp.example/cable.png", "https://sp.example"),
                new Mvpd("Fiber", "Fiber TV", null, "https://sp.example"))));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Authorizer.LOGIN_SELECT_PROVIDER), events);
        ArrayList<String> serialised = ((Bundle) lastValue).getStringArrayList("mvpd_data");
        Mvpd cable = Mvpd.deserialze(serialised.get(0));
        Mvpd fiber = Mvpd.deserialze(serialised.get(1));
        assertEquals(Arrays.asList("Cable", "Cable TV", "https://sp.example/cable.png", "https://sp.example"),
                Arrays.asList(cable.getId(), cable.getDisplayName(), cable.getLogoUrl(), cable.getSpUrl()));
        assertEquals("Fiber TV", fiber.getDisplayName());
        assertNull(fiber.getLogoUrl());
    }

    void answer(TaskType taskType, Runnable answer) {
        authorizer.adobePass.setTaskType(taskType);
        answer.run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
