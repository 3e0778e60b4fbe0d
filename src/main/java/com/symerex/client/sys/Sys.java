package com.symerex.client.sys;

/**
 * The platform services handed to the scripts.
 */
public class Sys
{
    public final Log log;
    public final Paint paint;
    public final Screen screen;
    public final Schedule schedule;
    public final Event event;
    public final Net net;
    public final Media media;
    public final Device device;
    public final Cache cache;
    public final Util util;
    public final Gps gps;
    public final Calendar calendar;

    public Sys(Log log, Paint paint, Screen screen, Schedule schedule, Event event, Net net,
               Media media, Device device, Cache cache, Util util, Gps gps, Calendar calendar)
    {
        this.log = log;
        this.paint = paint;
        this.screen = screen;
        this.schedule = schedule;
        this.event = event;
        this.net = net;
        this.media = media;
        this.device = device;
        this.cache = cache;
        this.util = util;
        this.gps = gps;
        this.calendar = calendar;
    }
}
