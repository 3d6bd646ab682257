package com.volcengine.reactnative.veplayer;

public final class R {
  private R() {}
}
