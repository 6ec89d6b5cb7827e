/*
 * A plain record linking an ad zone's id and type to a platform.
 */
package com.ads.config;

public class AdPlatConfig {
    public String adzId;
    public int adzType;
    public int adzUnionType;
    public int platformId;
    public int pPlatId;
}
