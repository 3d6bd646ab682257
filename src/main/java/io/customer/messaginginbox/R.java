package io.customer.messaginginbox;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int cio_inbox_notifications = 0x7f0800d1;

    private drawable() {
    }
  }
}
