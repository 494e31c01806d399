/*
 * Collects tasks as pairs of a URL and a time-pattern string in a public list, kept in the order
 * they are added.
 */
package g6.scheduler;

import java.util.ArrayList;

public class ScheduleBuilder {
	public ArrayList<TaskInfo> taskInfoList;
	
	public ScheduleBuilder(){
		taskInfoList = new ArrayList<TaskInfo>();
	}
	
	
public class TaskInfo{
	public String url;
	public String pattern;
	public TaskInfo(String url, String pattern){
		this.url = url;
		this.pattern = pattern;
	}
}

/**
 * Stores duplicates and nulls as given, without checks.
 */
public void addTask(String url, String timePattern){
	taskInfoList.add(new TaskInfo(url, timePattern));
}

}
