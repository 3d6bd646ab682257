package io.customer.jist;

public final class R {
  private R() {
  }
}
