package com.pelberix.adobepass.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.mdk.cordova.adobepass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProviderArrayAdapterTest {
    @Test
    public void aRecycledRowShowsAndCarriesItsNewProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProviderArrayAdapter adapter = new ProviderArrayAdapter(activity, R.layout.provider_item, new ArrayList<>(Arrays.asList(
                new Mvpd("StandInCable", "Stand-in Cable", null, null).serialize(),
                new Mvpd("StandInFiber", "Stand-in Fiber", null, null).serialize())));
        ListView list = new ListView(activity);
        View row = adapter.getView(0, null, list);
        // the first provider's logo arrives and hides its name
        ((ImageView) row.findViewById(R.id.providerImage)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        View recycled = adapter.getView(1, row, list);

        TextView name = recycled.findViewById(R.id.providerName);
        assertEquals("Stand-in Fiber", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertNull(((ImageView) recycled.findViewById(R.id.providerImage)).getDrawable());
        assertEquals("StandInFiber", ((Mvpd) recycled.getTag()).getId());
    }
}
