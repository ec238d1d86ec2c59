/*
 * Carries one event's fields between JSON parsing and the list adapter through plain setters and
 * getters, with no checks except on the notification flag.
 */
package methods;

/**
 * Plain holder for one event, filled by gmc.Json_to_events. datetime holds epoch seconds as text
 * and distance holds metres from the user.
 */
public class Data_events {
	/**
	 * Num_Posts is filled from the event_posts count in the server JSON.
	 */
	int id,Num_Posts;
	boolean notification;
	String privacy,title,desc,type,link,loc_name,datetime;
	double lat,lon,distance;
	
	public void setNum_Posts(int num_Posts){this.Num_Posts = num_Posts;}
	public int getNum_Posts(){return Num_Posts;}
	
	public void setDistance(double distance){this.distance= distance;}
	public double getDistance(){return distance;}
	

	/**
	 * Kept as text; the list adapter parses it with Long.parseLong, so it must hold digits only.
	 */
	public void setDatetime(String datetime){
		this.datetime=datetime;
	}
	public void setDesc(String desc){
		this.desc = desc;
	}
	public void setId(int id){
		this.id = id;
	}

	public void setLat(double lat){
		this.lat = lat;
	}
	public void setLink(String link){
		this.link = link;
	}
	
	public void setLoc_name(String loc_name){
		this.loc_name = loc_name;
	}
	public void setLon(double lon){
		this.lon = lon;
	}
	/**
	 * Only the exact string "1" sets the flag, while "0", "true" or any other text clears it;
	 * notif must not be null because equals is called on it.
	 */
	public void setNotification(String notif){
		
		if(notif.equals("1")){
			notification = true;
		} else{
			notification = false;
		}
	}
	public void setPrivacy(String privacy){
		this.privacy = privacy;
	}
	public void setTitle(String title){
		this.title = title;
	}
	public void setType(String type){
		this.type = type;
	}
	
	public String getDatetime(){
		return datetime;
	}
	public String getDesc(){
		return desc;
	}
	public int getId(){
		return id;
	}

	public double getLat(){
		return lat;
	}
	public String getLink(){
		return link;
	}
	
	public String getLoc_name(){
		return loc_name;
	}
	public double getLon(){
		return lon;
	}

	public String getPrivacy(){
		return privacy;
	}
	public String getTitle(){
		return title;
	}
	public String getType(){
		return type;
	}
}
