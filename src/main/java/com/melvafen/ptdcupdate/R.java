package com.melvafen.ptdcupdate;

public final class R {
  private R() {}

}
