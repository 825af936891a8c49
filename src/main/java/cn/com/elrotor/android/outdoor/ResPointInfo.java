/*
 * Holds one supply pickup point (server id, name, address, coordinates, contact and phone); the
 * copy constructor copies every field except contact and phone.
 */
package cn.com.elrotor.android.outdoor;

public class ResPointInfo {
	public ResPointInfo()
	{
		
	}
	public ResPointInfo(ResPointInfo info) {
		this.id=info.id;
		this.name = info.name;
		this.add = info.add;
		this.lat = info.lat;
		this.lon = info.lon;
		this.event_id = info.event_id;
		this.type = info.type;
		this.title = info.title;
		this.area = info.area;
	}
	public String id;//地址id
	public String name;//名称
	public String add;//详细地址
	public double lat;
	public double lon;
	public String event_id;
	public String type;
	public String title;
	public String area;
	public String contact;
	public String phone;
}
