package com.cylarex.jabraservice;

public final class R {

    private R() {}

}
