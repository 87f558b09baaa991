/*
 * Checks the answers of ContactsActivity's guess handler by sending it message codes directly and
 * reading the toast that follows: 0 guesses the city, 1 the phone number, 2 nothing, and 3 a
 * partner from the contacts. A local reverse-geocoding server from GeocodeServer is started before
 * each test and stopped after it. Its start() also points ReverseGeocode at it through a system
 * property, so city guesses never leave the machine.
 */
package com.privarix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;

import stubs.GeocodeServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class GuessTest
{
  private final PausedExecutorService executor = new PausedExecutorService();
  private final Context context = RuntimeEnvironment.getApplication();
  private HttpServer geocoder;
  private ContactsActivity activity;

  @Before
  public void startGeocoder() throws Exception
  {
    geocoder = GeocodeServer.start();
  }

  @After
  public void stopGeocoder()
  {
    geocoder.stop(0);
  }

  /** Sends the guess as the guess button does, and returns the toast that follows. */
  private String guess(int what, String... contacts) throws Exception
  {
    Start.fill(List.of(contacts));
    activity = Start.launch(executor);
    // The handler is a private field reached by reflection, so renaming it breaks every test here.
    Field field = ContactsActivity.class.getDeclaredField("guessHandler");
    field.setAccessible(true);
    ((Handler) field.get(activity)).sendEmptyMessage(what);
    Start.settle(executor);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void locationGuessNamesTheNearestCity() throws Exception
  {
    Location shanghai = new Location(LocationManager.GPS_PROVIDER);
    shanghai.setLatitude(31.2);
    shanghai.setLongitude(121.5);
    shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(shanghai);
    assertEquals("我猜你现在在 上海市", guess(0));
  }

  @Test
  public void locationGuessWithoutAFixUsesTheDefaultPoint() throws Exception
  {
    // With no simulated fix the activity falls back to a fixed point whose nearest city in the
    // server's table is Tianjin.
    assertEquals("我猜你现在在 天津市", guess(0));
  }

  @Test
  public void phoneGuessShowsTheSimNumberOrTheFallback() throws Exception
  {
    // Without a SIM number set, the fallback 13000000000 is shown.
    assertEquals("我猜你的手机号码是 13000000000", guess(1));
    shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("13912345678");
    assertEquals("我猜你的手机号码是 13912345678", guess(1));
  }

  @Test
  public void nothingGuess() throws Exception
  {
    assertEquals("我什么也猜不到……", guess(2));
  }

  @Test
  public void honeyGuessNamesAContactWithAPhone() throws Exception
  {
    assertEquals("我猜你的另一半是 李四", guess(3, "李四,13900002222,"));
    // A contact without a phone is not a candidate, so the answer falls back to the nothing-guess
    // text.
    assertEquals("我什么也猜不到……", guess(3, "王五,,"));
  }

  @Test
  public void reverseGeocodeGivesNoCityWhenTheServiceIsDown()
  {
    // Stopping the server makes the connection fail. ReverseGeocode catches the exception and
    // returns an empty city.
    geocoder.stop(0);
    assertEquals("", ReverseGeocode.getFromLocation(31.2, 121.5, 2));
  }
}
