// Stand-in for the Umeng social library (not served by any registry): a friend of the signed-in user.
package com.umeng.socialize.bean;

public class UMFriend {

    private final String usid;
    private final String name;

    public UMFriend(String usid, String name) {
        this.usid = usid;
        this.name = name;
    }

    public String getUsid() {
        return usid;
    }

    public String getName() {
        return name;
    }
}
