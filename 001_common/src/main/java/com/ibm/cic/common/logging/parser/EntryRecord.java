/*
 * Holds one parsed log entry as a node in a tree of records. A root record built from a LogEntry
 * keeps its number, time, thread, uid and escaped logger and caller strings. Records attached with
 * addChild read most of those values from their parent chain instead of their own fields. Level
 * and message record stay per node, while the thrown record is shared with the root, and both
 * records are created only when first requested.
 */
package com.ibm.cic.common.logging.parser;

import com.ibm.cic.common.logging.Level;
import com.ibm.cic.common.logging.LogEntry;
import com.ibm.cic.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EntryRecord {
	
	private final int num;
	private final long time;
	private final String elapsedTime;
	private int level;
	private String logger;
	private String callingClass;
	private String callingMethod;
	private final String thread;
	private final String uid;
	private MessageRecord message;
	private ThrownRecord thrown;
	private List /*EntryRecord*/ children;
	private EntryRecord parent;
	
	/**
	 * Copies the parent's values, including its level, but does not link to it; the link is set
	 * only when the new record is passed to addChild.
	 */
	public EntryRecord(EntryRecord parent) {
		this(parent.getNum(), parent.getTime(), parent.getLevel(), parent.getElapsedTime(), parent.getThread(), parent.getUid());
	}
	
	public EntryRecord(LogEntry entry) {
		// A record built from a LogEntry always starts with elapsed time "0".
		this(entry.getNum(), entry.getTime(), entry.getLevel(), "0", entry.getThreadName(), entry.getUid());
		logger = formatObject(entry.getLoggerName());
		callingClass = formatObject(entry.getCallingClass());
		callingMethod = formatObject(entry.getCallingMethod());
	}
	
	EntryRecord(int num, long time, int level, String elapsed, String thread, String uid){
		this.num = num;
		this.time = time;
		this.level = level;
		this.elapsedTime = elapsed;
		this.thread = thread;
		this.uid = uid;
	}
	
	private static String formatObject(Object ob){
		return LogUtil.escape(LogUtil.toString(ob));
	}
	
	public String toString(){
		return Level.getName(level) + ": " + message;
	}

	public int getNum() {
		// Once a parent is set, this and the other delegating getters walk up to the root, so
		// values set on a child through its setters are never returned.
		if (parent != null) return parent.getNum();
		return num;
	}

	public long getTime() {
		if (parent != null) return parent.getTime();
		return time;
	}

	public String getElapsedTime() {
		if (parent != null) return parent.getElapsedTime();
		return elapsedTime;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Level is not delegated, so a child can report its own level after setLevel.
	 */
	public int getLevel() {
		return level;
	}
	void setLogger(String logger) {
		this.logger = logger;
	}

	public String getLogger() {
		if (parent != null) return parent.getLogger();
		return logger;
	}
	void setCallingClass(String callingClass) {
		this.callingClass = callingClass;
	}

	public String getCallingClass() {
		if (parent != null) return parent.getCallingClass();
		return callingClass;
	}
	void setCallingMethod(String callingMethod) {
		this.callingMethod = callingMethod;
	}

	public String getCallingMethod() {
		if (parent != null) return parent.getCallingMethod();
		return callingMethod;
	}

	public String getThread() {
		if (parent != null) return parent.getThread();
		return thread;
	}

	public String getUid() {
		if (parent != null) return parent.getUid();
		return uid;
	}
	
	public MessageRecord getMessageRecord(){
		// Not delegated: each node gets its own message record.
		if (message == null) message = new MessageRecord();
		return message;
	}

	public ThrownRecord getThrownRecord() {
		// A child returns the root's thrown record, which is created at the root on first call.
		if (parent != null) return parent.getThrownRecord();
		if (thrown == null) thrown = new ThrownRecord();
		return thrown;
	}

	public void addChild(EntryRecord child) {
		if (children == null) {
			children = new ArrayList();
		}
		children.add(child);
		// Overwrites any earlier parent without removing the child from that parent's list.
		child.parent = this;
	}
	
	public List /*EntryRecord*/ getChildren(){
		// Null until the first addChild, and the list itself rather than a copy.
		return children;
	}

	public EntryRecord getParent() {
		return parent;
	}
}
