/*
 * Robolectric tests for the settings screens and two list adapters: Config pages, driver custom
 * settings, subregion choice, the photo row of PhotoAdapter and the choice row of ChoiceAdapter.
 * Editing a field or a switch writes straight through to App.settings or App.state. Several tests
 * rebuild AppState from the state shared preferences to prove that a value was saved and not only
 * held in memory. Requests the app sent are read back from stub by request number and field index.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braladex.taxi.R;

import app.model.WorkMode;
import core.App;
import core.AppState;
import core.Choice;
import core.RegionItem;
import hiring.HiringRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StubTest {

    @Test
    public void configPagesEditTheSettings() {
        Config config = Robolectric.buildActivity(Config.class).setup().get();
        ViewPager pager = config.findViewById(R.id.configPager);
        // Config opens with two pages and sets configOpen in the shared state while it is shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(App.state.configOpen);

        EditText taxiId = pager.getChildAt(0).findViewById(R.id.firstField);
        // The first field of page 0 starts with taxi id 5, and each edit reaches App.settings with
        // no separate save step.
        assertEquals("5", taxiId.getText().toString());
        taxiId.setText("77");
        ((EditText) pager.getChildAt(0).findViewById(R.id.secondField)).setText("127.0.0.1:5000, 127.0.0.2");
        // The server field is split on commas, so two addresses, one with a port and one without,
        // give a list of two.
        assertEquals("77", App.settings.getTaxiId());
        assertEquals(2, App.settings.getServerList().size());

        // showSecondPage moves the pager to page 1, whose first field edits the login.
        config.showSecondPage();
        assertEquals(1, pager.getCurrentItem());
        EditText login = pager.getChildAt(1).findViewById(R.id.firstField);
        login.setText("anna");
        assertEquals("anna", App.settings.getLogin());
    }

    @Test
    public void customSettingsAreSentSavedAndCloseOnBack() throws Exception {
        // The login reply carries two custom settings, Music on and Smoking off, which become one
        // switch each in reply order.
        reply("2.xml", "<State><SessionId>5</SessionId><UserId>7</UserId><CustomSettings><Music>1</Music>"
                + "<Smoking>0</Smoking></CustomSettings></State>");
        login();
        DriverCustomSettingsActivity screen = Robolectric.buildActivity(DriverCustomSettingsActivity.class).setup().get();
        ViewGroup switches = screen.findViewById(R.id.settingsList);
        assertEquals(2, switches.getChildCount());
        assertTrue(((Switch) switches.getChildAt(0)).isChecked());
        assertEquals("Smoking", ((Switch) switches.getChildAt(1)).getText().toString());
        // Clicking the second switch flips Smoking from 0 to 1; pressing back then finishes the
        // screen and sends the settings.
        switches.getChildAt(1).performClick();
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        // Back must send exactly one request 91, carrying the whole settings XML in field 40, and
        // exactly one request 9.
        waitFor(() -> stub.received(91).size() == 1 && stub.received(9).size() == 1);
        assertEquals("<CustomSettings><Music>1</Music><Smoking>1</Smoking></CustomSettings>", stub.received(91).get(0).fields.get(40));
        // A fresh AppState read from the state preferences sees Smoking as 1, so the change was
        // persisted.
        AppState restored = new AppState(App.getContext().getSharedPreferences("state", 0));
        assertEquals("1", restored.customSettings.values.get("Smoking"));
    }

    private static RegionItem region(int id, String name) {
        RegionItem region = new RegionItem();
        region.id = id;
        region.name = name;
        return region;
    }

    @Test
    public void subregionTapSelectsTheRegionAndItsReplyStoresIt() {
        // Without regionInfo there is nothing to list, and Subregions finishes at once.
        assertTrue(Robolectric.buildActivity(Subregions.class).setup().get().isFinishing());

        App.state.regionInfo = region(1, "Центр");
        App.state.regionInfo.subregions.add(region(11, "Вокзал"));
        App.state.regionInfo.subregions.add(region(12, "Аэропорт"));
        App.state.plannedWorkEnd = true;
        // With plannedWorkEnd set, a tap on a subregion opens PlannedWorkEndActivity, even though
        // the screen was paused before the tap.
        Subregions pending = Robolectric.buildActivity(Subregions.class).setup().pause().get();
        ((ListView) pending.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals(PlannedWorkEndActivity.class.getName(), shadowOf(pending).getNextStartedActivity().getComponent().getClassName());

        login();
        App.state.plannedWorkEnd = false;
        Subregions screen = Robolectric.buildActivity(Subregions.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals("Аэропорт", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Row 1 is Аэропорт with id 12; the tap sends request 6 with that id in field 6, and the
        // toast appears once the reply has been handled.
        list.performItemClick(null, 1, 0);
        waitFor(() -> "Стоянка изменена".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(12, stub.received(6).get(0).fields.get(6));
        // After the reply, work mode is WORKING, request 9 carries 1 in field 52, and region 12 is
        // stored both in memory and in preferences before the screen returns to Regions and
        // finishes.
        assertEquals(WorkMode.WORKING, App.state.workMode);
        assertEquals(1, stub.received(9).get(0).fields.get(52));
        assertEquals(12, App.state.regionId);
        assertEquals(12, new AppState(App.getContext().getSharedPreferences("state", 0)).regionId);
        assertEquals(Regions.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoRowTakesAPictureAndShowsItScaled() throws Exception {
        File pictures = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // other.jpg is placed in the same pictures directory before the camera file exists, so the
        // last checks show that deleteOldPhotos removes the taken file but leaves this one.
        File other = new File(pictures, "other.jpg");
        other.createNewFile();
        // BaseActivity only hosts the adapter; the camera intent is read through its shadow.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ArrayList<PhotoAdapter.Photo> photos = new ArrayList<>();
        photos.add(new PhotoAdapter.Photo(new HiringRequest("Паспорт")));
        PhotoAdapter adapter = new PhotoAdapter(activity, photos);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        assertEquals("Паспорт", ((TextView) row.findViewById(R.id.photo_caption)).getText().toString());
        ImageView image = row.findViewById(R.id.photo_image);
        // Before any picture is written, the image uses ScaleType CENTER.
        assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());

        // Tapping the image starts a camera intent for a result with a content Uri as its output,
        // and it creates the target file at once, so Photo.file exists before any picture is
        // written.
        image.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        File taken = photos.get(0).file;
        assertTrue(taken.exists());

        // A 1200 by 900 JPEG is written into that file; after refresh(true) the rebound row shows
        // it with FIT_CENTER at width 600, half the original width.
        Bitmap shot = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(taken)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        adapter.refresh(true);
        row = adapter.getView(0, row, parent);
        image = row.findViewById(R.id.photo_image);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        PhotoAdapter.Photo.deleteOldPhotos();
        assertFalse(taken.exists());
        assertTrue(other.exists());
    }

    private static Choice choice(int id, String name) {
        Choice choice = new Choice();
        choice.id = id;
        choice.name = name;
        return choice;
    }

    @Test
    public void choiceTapsCycleTheStateAndEarlierChoicesStayDimmed() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ArrayList<Choice> items = new ArrayList<>();
        items.add(choice(1, "Детское кресло"));
        items.add(choice(2, "Багаж"));
        // Row 1 changes state on taps and row 0 does not, with 2 passed as the third argument.
        ChoiceAdapter adapter = new ChoiceAdapter(activity, items, 2);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(1, null, parent);
        String[] labels = {"Выбрано", "Предпочтительно", "Исключено", "Не выбрано"};
        // Each tap on row 1 sets state to (state + 1) % 4, so starting from 0 four taps give 1, 2,
        // 3 and 0, labelled Выбрано, Предпочтительно, Исключено and Не выбрано; the row is rebound
        // with getView before each label check.
        for (int i = 0; i < 4; i++) {
            row.performClick();
            assertEquals((i + 1) % 4, items.get(1).state);
            row = adapter.getView(1, row, parent);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.choice_label_state)).getText().toString());
        }

        View earlier = adapter.getView(0, null, parent);
        // A tap on row 0's summary leaves its state at 0, and its state label is drawn at alpha
        // 145 out of 255.
        earlier.findViewById(R.id.trip_label_summary).performClick();
        assertEquals(0, items.get(0).state);
        assertEquals(145, ((TextView) earlier.findViewById(R.id.choice_label_state)).getCurrentTextColor() >>> 24);
    }
}
