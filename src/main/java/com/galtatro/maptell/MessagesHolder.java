/*
 * Plain holder for one chat message with its text, recipient and time string, all set in the
 * constructor and changeable through setters.
 */
package com.galtatro.maptell;

public class MessagesHolder {

	private String Message, ToWhome,datetime;

	public MessagesHolder(String message, String toWhome,String dtime) {
		super();
		Message = message;
		ToWhome = toWhome;
		datetime = dtime;
	}
	
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	
	public String getDatetime() {
		return datetime;
	}
	
	public void setToWhome(String toWhome) {
		ToWhome = toWhome;
	}
		
	public void setMessage(String message) {
		Message = message;
	}
	
	public String getToWhome() {
		return ToWhome;
	}
	
	public String getMessage() {
		return Message;
	}
	

}
