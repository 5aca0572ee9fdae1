/*
 * Holds thirteen fixed UUID constants as public static finals. Each is parsed from its canonical
 * text once, when the class is initialized, so every reference shares the same UUID instances.
 */
package com.jaldetor.lib.remote.type;

import java.util.UUID;

public class ServiceUuids {
    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, and here that would
     * surface as an ExceptionInInitializerError on first access to the class. Any added or edited
     * constant must keep the 8-4-4-4-12 hex form.
     */
    public final static UUID uuidOne = UUID.fromString("883be1b6-0a41-11e8-aaba-d71fb5309f73");
    public final static UUID uuidTwo = UUID.fromString("7e2b2030-0a3f-11e8-9072-f3428794b9a3");
    public final static UUID uuidThree = UUID.fromString("1342494e-2f31-11e8-93bf-8bb3035e58c7");
    public final static UUID uuidFour = UUID.fromString("aae97a02-0a41-11e8-8733-abe7ea68e8a2");
    public final static UUID uuidFive = UUID.fromString("be832432-0a41-11e8-aa85-9fd9ced435c5");
    public final static UUID uuidSix = UUID.fromString("d2c9a95c-0a41-11e8-a0b9-9f33fec46799");
    public final static UUID uuidSeven = UUID.fromString("e356c2f0-0a41-11e8-b629-3bdcb2e70885");
    public final static UUID uuidEight = UUID.fromString("f8974030-0a42-11e8-bafb-c71fd9835a50");
    public final static UUID uuidNine = UUID.fromString("60fc5278-1015-11e8-a8b9-2f010d4fb74b");
    public final static UUID uuidTen = UUID.fromString("80ead3c4-0a3f-11e8-a169-ff4eab00cdf0");
    public final static UUID uuidEleven = UUID.fromString("f1626166-0a40-11e8-934a-07cd1d06dc59");
    public final static UUID uuidTwelve = UUID.fromString("cb3b2ac4-1001-11e8-98ac-db65f1ae4d65");
    public final static UUID uuidThirteen = UUID.fromString("81e1e1bc-0a41-11e8-8509-ff5249c01051");
}
