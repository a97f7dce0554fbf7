package com.lorvimex.androidsensor.pedometer;

/**
 * One row of the step table. _date holds either "aup_steplog" plus a midnight timestamp or a fixed
 * key such as "aup_totalstep".
 */
public class StepLog {

	int _id;
	String _date;
	int _stepCount;
	int _stepCountToday;
	
	// Empty constructor
	public StepLog(){
		
	}
	
	public StepLog(int id,String date, int stepCount,int stepCountToday){
		this._id = id;
		this._date = date;
		this._stepCount = stepCount;
		this._stepCountToday = stepCountToday;
	}
	
	/**
	 * Leaves _id at 0; the service uses this form for rows it is adding.
	 */
	public StepLog(String date, int stepCount,int stepCountToday){
		this._date = date;
		this._stepCount = stepCount;
		this._stepCountToday = stepCountToday;
	}
	
	// getting ID
	public int getID(){
		return this._id;
	}
	
	// setting id
	public void setID(int id){
		this._id = id;
	}
	
	// getting total step
	public int getStepCount(){
		return this._stepCount;
	}
	
	// setting total step
	public void setStepCount(int val){
		this._stepCount = val;
	}
	
	// getting date
	public String getDate(){
		return this._date;
	}
	
	// setting date
	public void setDate(String val){
		this._date = val;
	}
	
	// getting step today
	public int getStepCountToday(){
		return this._stepCountToday;
	}
	
	// setting step today
	public void setStepCountToday(int val){
		this._stepCountToday = val;
	}
}
