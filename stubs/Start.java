// The start: does the host phone's part under Robolectric. It registers the contacts provider
// stand-in, fills it from a contacts file (-Dcontacts=path, default stubs/contacts.txt; a line is
// name,phone,email), starts the reverse-geocoding stand-in, launches ContactsActivity, prints each
// button's word, writes target/screen.png and presses the buttons named in -Dpress=a,b,...
// Run: mvn -q test -Dtest=Start
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import com.privarix.android.ContactsActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  private static final String[] BUTTONS = { "search_btn", "merger_btn", "delete_btn", "guess_btn", "help_btn" };

  /** Runs the app's background tasks and main-thread messages until none is left. */
  public static void settle(PausedExecutorService executor)
  {
    do
    {
      shadowOf(Looper.getMainLooper()).idle();
    }
    while (executor.runAll() > 0);
  }

  /** Registers the contacts provider stand-in and fills it with contacts given as "name,phone,email". */
  public static void fill(List<String> contacts)
  {
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    for (String line : contacts)
    {
      String[] fields = (line + ",,").split(",", -1);
      ContactsProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), fields[0], fields[1], fields[2]);
    }
  }

  /** Launches the app as the phone would and waits until its contacts are read. */
  public static ContactsActivity launch(PausedExecutorService executor)
  {
    ShadowPausedAsyncTask.overrideExecutor(executor);
    ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
    settle(executor);
    return activity;
  }

  private static Button button(ContactsActivity activity, String name)
  {
    return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
  }

  @Test
  public void start() throws Exception
  {
    fill(Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt"))));
    GeocodeServer.start();
    PausedExecutorService executor = new PausedExecutorService();
    ContactsActivity activity = launch(executor);

    for (String name : BUTTONS)
    {
      System.out.println(name + ": " + button(activity, name).getText());
    }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: target/screen.png");

    for (String name : System.getProperty("press", "").split(",", 0))
    {
      if (name.isEmpty())
      {
        continue;
      }
      int toasts = ShadowToast.shownToastCount();
      button(activity, name).performClick();
      settle(executor);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing())
      {
        System.out.println(name + " dialog: " + shadowOf(dialog).getMessage());
        // Every dialog is answered with its positive button, where a user on the phone could pick
        // another.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(executor);
      }
      if (shadowOf(activity).peekNextStartedActivity() != null)
      {
        System.out.println(name + " starts: " + shadowOf(activity).getNextStartedActivity().getExtras());
      }
      if (ShadowToast.shownToastCount() > toasts)
      {
        System.out.println(name + " toast: " + ShadowToast.getTextOfLatestToast());
      }
    }
  }
}
