/*
 * Tests ordering from the shop by text message. order() opens main menu item 5 (state 30), steps
 * DOWN once per item, confirms into state 16, and returns the order dialog read from MainCanvas's
 * pauseMenu field. The first test routes the "sms" scheme to a proxy connector whose send fails,
 * records what was addressed and written, then gives the order up. The second test calls
 * onSmsSent(1) directly, standing in for a completed send, and checks the saved records.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** SMS shop: the order goes out as a text message, a failed send, giving up, and paid orders. */
@RunWith(FreshGame.class)
public class ShopTest {

  /** Main menu item 5, then the shop item: the order dialog (state 16). */
  static Config2 order(int item) throws Exception {
    MenuTest.openItem(5);
    assertEquals(30, Harness.state());
    for (int i = 0; i < item; i++) {
      Harness.press(Harness.DOWN);
    }
    MenuTest.softPress(Harness.FIRE);
    assertEquals(16, Harness.state());
    return (Config2) Harness.field(MainCanvas.class, "pauseMenu");
  }

  static int state(Config2 order) throws Exception {
    return ((Integer) Harness.field(order, "state")).intValue();
  }

  /** A carrier that takes the message and refuses to deliver it, as with no network. */
  static final StringBuffer sent = new StringBuffer();
  /**
   * One handler serves three interfaces: open on the connector records the address and returns a
   * MessageConnection proxy, newMessage returns a TextMessage proxy, and setPayloadText appends a
   * space and the text, so sent reads "address text". hashCode and equals are answered so the
   * proxies can be compared and hashed; every other call returns null.
   */
  static final InvocationHandler carrier = new InvocationHandler() {
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (name.equals("open")) {
        sent.append(args[0]);
        return Proxy.newProxyInstance(ShopTest.class.getClassLoader(), new Class[] {MessageConnection.class}, this);
      } else if (name.equals("newMessage")) {
        return Proxy.newProxyInstance(ShopTest.class.getClassLoader(), new Class[] {TextMessage.class}, this);
      } else if (name.equals("setPayloadText")) {
        sent.append(" ").append(args[0]);
      } else if (name.equals("send")) {
        // Every send fails, so the order can never be paid through this carrier.
        throw new IOException("no network");
      } else if (name.equals("hashCode")) {
        return Integer.valueOf(1);
      } else if (name.equals("equals")) {
        return Boolean.valueOf(proxy == args[0]);
      }
      return null;
    }
  };

  @Test
  public void theOrderIsSentAsATextMessageAndAFailedSendCanBeGivenUp() throws Exception {
    Harness.start();
    Config2 order = order(0);
    assertEquals(0, state(order));
    // Registering under "sms" makes the game's sms connections go to this proxy instead of a real
    // connector.
    Object delegate = Proxy.newProxyInstance(ShopTest.class.getClassLoader(), new Class[] {ConnectorDelegate.class}, carrier);
    ImplFactory.registerGCF("sms", delegate);
    try {
      Harness.press(Harness.LSK);
      // The loop polls the dialog every 10 ms, at most 200 times (about two seconds), in case it
      // only reaches state 2 after the key press returns.
      for (int i = 0; i < 200 && state(order) != 2; i++) {
        Thread.sleep(10);
      }
    } finally {
      // Done in finally so a failed wait does not leave the stub connector registered for the
      // tests that follow.
      ImplFactory.unregistedGCF("sms", delegate);
    }
    assertEquals("sms://123456789 4", sent.toString());
    assertEquals(2, state(order));
    assertEquals(Boolean.FALSE, Harness.field(order, "paid"));
    // RSK on the failed order moves the dialog to state 3, and FIRE there returns to the menu with
    // neither money nor bonusCounts[2] granted.
    Harness.press(Harness.RSK);
    assertEquals(3, state(order));
    Harness.press(Harness.FIRE);
    assertEquals(30, Harness.state());
    assertEquals(0, MainCanvas.gameData.money);
    assertEquals(0, MainCanvas.gameData.bonusCounts[2]);
  }

  @Test
  public void aCompletedOrderGrantsTheCarOrTheMoney() throws Exception {
    Harness.start();
    Config2 car = order(1);
    // Calling onSmsSent(1) skips the send entirely and marks the car order as delivered.
    car.onSmsSent(1);
    assertEquals(3, ImageCache.readBytes("ff7_data", 1)[1]);
    assertEquals(2, ImageCache.readBytes("ff7_data", 1)[4]);
    assertTrue(Config2.specialUnlocked);
    Harness.press(Harness.FIRE);
    assertEquals(30, Harness.state());
    Harness.press(Harness.DOWN);
    MenuTest.softPress(Harness.FIRE);
    assertEquals(4, Harness.field(Harness.field(MainCanvas.class, "shopScreen"), "state"));
    Harness.press(Harness.FIRE);
    Harness.press(Harness.UP);
    MenuTest.softPress(Harness.FIRE);
    Config2 money = (Config2) Harness.field(MainCanvas.class, "pauseMenu");
    // The same call on the money order must leave 20000 in record 8 of the store.
    money.onSmsSent(1);
    assertEquals(20000, ImageCache.readInt("ff7_data", 8));
    Harness.press(Harness.FIRE);
    assertEquals(30, Harness.state());
  }
}
