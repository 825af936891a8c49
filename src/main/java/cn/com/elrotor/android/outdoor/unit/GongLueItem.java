package cn.com.elrotor.android.outdoor.unit;

/**
 * One guide of the big event (article list, t=1): the same fields as an announcement.
 */
public class GongLueItem extends GongGaoItem {
}
