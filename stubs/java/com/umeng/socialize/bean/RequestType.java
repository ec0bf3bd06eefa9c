// Stand-in for the Umeng social library (not served by any registry): the kind of service asked for.
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
