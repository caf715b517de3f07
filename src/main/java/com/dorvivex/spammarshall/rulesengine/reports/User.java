/*
 * Serializable account record holding an email, password and active flag; the no-argument
 * constructor leaves it inactive, the two-argument one active.
 */
package com.dorvivex.spammarshall.rulesengine.reports;

import java.io.Serializable;

public class User implements Serializable{

	/**
	 * A fixed serial version keeps already serialized User objects readable after the class
	 * changes.
	 */
	static final long serialVersionUID = -8726698360779069027L;

	protected String email;	
	protected boolean isActive;
	protected String password;
	
	public User(String id, String password, boolean active){
		this.email = id;
		this.password = password;
		this.isActive = active;
	}

	public User(String id, String password){
		this(id, password, true);
	}
	
	public User(){
		this.isActive = false;
	}

	public void activateUser(){
		this.isActive = true;
	}
	
	/**
	 * Compares the stored password with the trimmed argument, so spaces around the entered value
	 * are ignored.
	 */
	public boolean checkPassword(String password){
		return this.password.equals(password.trim());
	}
	
	public void deactivateUser(){
		this.isActive = false;		
	}

	public String getEmail(){
		return email;
	}
	
	public String getPassword(){
		return password;
	}
	
	public boolean isActive(){
		return isActive;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public void setPassword(String password){
		this.password = password.trim();
	}
}
