package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.fragment.StatusFragment;
import com.sollevia.chacondio.support.ConnectedBox;
import com.sollevia.chacondio.support.StandIns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The Rooms section against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    @Rule
    public final ConnectedBox mBox = new ConnectedBox();
    private MainActivity mMain;
    private ListView mRooms;

    @Before
    public void setUp() throws Exception {
        mMain = mBox.open(MainActivity.class, null);
        StandIns.select(mMain, MainActivity.Section.ROOMS);
        // The ROOMS fragment's root view is the ListView itself, so getView() can be cast
        // directly.
        mRooms = (ListView) mMain.getSupportFragmentManager().findFragmentByTag("ROOMS").getView();
        idleUntil(() -> mRooms.getCount() == 2);
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mRooms.getCount(); i++) {
            names.add(mRooms.getItemAtPosition(i).toString());
        }
        return names;
    }

    private void save(String name) {
        // The looper is idled first so that the dialog fragment shown by the previous click is
        // attached and its dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag("TAG_ROOM_DIALOG")).getDialog();
        ((EditText) dialog.findViewById(R.id.room_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void roomsAreListedAddedAndRenamedOnTheBox() throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.action_add_room);
        save("Kitchen");
        idleUntil(() -> shown().contains("Kitchen"));
        // The new room is appended at index 2 and the box gives it id 3.
        Room kitchen = EasylinkProvider.getRooms().call().data.get(2);
        assertEquals("Kitchen", kitchen.getName());
        assertEquals(3, kitchen.getId());

        // The listener is called directly with position and id 2, which is the Kitchen row just
        // added.
        mRooms.getOnItemLongClickListener().onItemLongClick(mRooms, null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag("TAG_ROOM_DIALOG")).getDialog();
        // The rename dialog opens with the room's current name already filled in.
        assertEquals("Kitchen", ((EditText) dialog.findViewById(R.id.room_name)).getText().toString());
        save("Dining room");
        idleUntil(() -> shown().contains("Dining room"));
        // Renaming keeps the room in the same slot, index 2, on the box.
        assertEquals("Dining room", EasylinkProvider.getRooms().call().data.get(2).getName());
    }

    @Test
    public void aRoomOpensItsDevices() throws Exception {
        // Position 1 is "Bedroom". The click replaces the container with a StatusFragment that
        // receives the room as its filter argument.
        mRooms.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        StatusFragment devices = (StatusFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.container);
        Room room = devices.getArguments().getParcelable("ARG_ROOM_FILTER");
        assertEquals("Bedroom", room.getName());
    }
}
