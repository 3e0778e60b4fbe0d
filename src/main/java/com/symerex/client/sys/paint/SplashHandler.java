/*
 * Builds a splash-screen paint op and keeps its image centered, ignoring every other event.
 * Without an image, paintop is just a fill op. Otherwise it is a list built with the fill first
 * and the image op second. The image op is also kept in imgop, and variables 0 and 1 set its x and
 * y. A screen event of type 19 moves that same object, so later paints of the list should use the
 * new position.
 */
package com.symerex.client.sys.paint;

import com.symerex.client.sys.Event;
import com.symerex.client.sys.Paint;

import java.util.Vector;

public class SplashHandler implements Event.Handler {
  public final Paint.PaintOp paintop;
  private final MetadataValue imgop;
  /**
   * The image size is cached at construction so later events can re-center without the image; both
   * are zero when no image is given.
   */
  private final int imgWidth;
  private final int imgHeight;
  
  public SplashHandler(Paint paint, Object imgo, int screenWidth, int screenHeight) {
    Paint.PaintOp fill = paint.fill(0, 0, 0, 32767, 32767);
    if (imgo == null) {
      this.imgWidth = this.imgHeight = 0;
      this.imgop = null;
      this.paintop = fill;
    } else {
      this.imgWidth = paint.getImageWidth(imgo);
      this.imgHeight = paint.getImageHeight(imgo);
      this.imgop = paint.image(imgo);
      // center the image on the screen
      imgop.set(0, (screenWidth - imgWidth) / 2);
      imgop.set(1, (screenHeight - imgHeight) / 2);
      
      Vector v = new Vector();
      v.addElement(fill);
      v.addElement(imgop);
      this.paintop = paint.list(v);
    }
  }
  
  /**
   * All other events leave the splash unchanged.
   */
  public void onKeyEvent(int type, int keyTypeAndCode, int keyMetaStates, int keyUnicode, int keyModel 
      , int keySource, String keyName) {
    // nop
  }

  public void onAppEvent(int typeOfEvent, String uri, int requestId) {
    // nop
  }

  public void onAppEvent(int typeOfEvent, String uri, int dataSize, int testId) {
    // nop
  }

  public void onBacklightEvent(boolean isBacklightOn, int statusOfSetting) {
    // nop
  }

  public void onBatteryEvent(int golisanoBatteryPercent, int androidBatteryPercent) {
    // nop
  }

  public void onBluetoothA2DPEvent(int androidBTState, int type_int) {
    // nop
  }

  public void onOrientationEvent(String androidOrientation, int golisanoOrientation) {
    // nop
  }
  
  public void onNetworkEvent(int typeOfEvent) {
    // nop
  }

  public void onPhoneCallEvent(boolean isInCall) {
    // nop
  }

  public void onPointerEvent(int type, int x, int y, int id, int pressure) {
    // nop
  }
  
  public void onPushReceivedEvent(int type, String uri, String body, long id) {
    // nop
  }
  
  public void onPushRegisterEvent(int type, String pushRegistrationId, int status, boolean retry,
                                  boolean willRetry, String errID, long id) {
    // nop
  }

  public void onSDInsertedEvent(String mountPoint, int type_int) {
    // nop
  }

  public void onSDRemovedEvent(String mountPoint, int type_int) {
    // nop
  }

  public void onScreenEvent(int type, int x, int y, int width, int height) {
    // re-center the image when the screen event of type 19 arrives
    if (type == 19 && imgop != null) {
      // Here the x and y arguments, not width and height, are used as the new screen size for
      // centering. imgop is null only when no image was given, and the check above skips that
      // case.
      imgop.set(0, (x - imgWidth) / 2);
      imgop.set(1, (y - imgHeight) / 2);
    }
  }
  
  public void onSwipeGesture(int direction, int startX, int startY, int screenId) {
    // nop
  }

  public void onTvOutEvent(boolean isAVOutConnected, int status) {
    // nop
  }
}
