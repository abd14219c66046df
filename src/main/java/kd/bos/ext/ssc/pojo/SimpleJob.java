/*
 * Holds one task's timing, priority and ownership data as a plain object; values enter through
 * constructors or setters and are read back through getters, with no logic linking the fields. The
 * receive and change times pass through ObjectCloneUtil.cloneObject on every constructor, getter
 * and setter that touches them, while the other fields are stored and returned as given. Long ids
 * default to 0 and object fields to null unless set.
 */
package kd.bos.ext.ssc.pojo;

import java.math.BigDecimal;
import java.sql.Timestamp;

import kd.bos.ext.ssc.util.ObjectCloneUtil;

/**
 * 任务对象简单表达
 */
public class SimpleJob {
    /**
     * 首次接单时间
     */
    private Timestamp firstreceiveTime;
    
    /**
     * 接单时间
     */
    private Timestamp receiveTime;

    /**
     * 完成时间
     */
    private Timestamp completeTime;

    /**
     * 预估任务时长
     */
    private BigDecimal taskDuration;
    /**
     * 提醒时间
     */
    private BigDecimal tipLimit;
    
    /**
     * 优先级
     */
    private String jobPriority;
    
    /**
     * 优先级数值
     */
    private BigDecimal priorityValue;
    
    /**
     * 操作时间
     */
    private Timestamp changeTime = null;
    
    /**
     * 共享中心
     */
    private long  shareCenterId;
    
    /**
     * 用户组
     */
    private long  userGroupId;
    
    /**
     * 执行人
     */
    private long  personId;
    
    /**
     * Leaves every object field null and every id at 0.
     */
    public SimpleJob() {
        super();
    }

    /**
     * Sets the change time but leaves the first receive time, complete time and priority fields
     * null, and the user group and person ids at 0.
     */
    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, Timestamp changeTime, long shareCenterId) {
        super();
        this.receiveTime = (Timestamp)ObjectCloneUtil.cloneObject(receiveTime);
        this.tipLimit = tipLimit;
        this.taskDuration = taskDuration;
        this.changeTime = (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
        this.shareCenterId = shareCenterId;
    }
    
    /**
     * Delegates to the four-argument constructor, so the change time stays null here; only the
     * first receive time is added, through cloneObject.
     */
    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration, long shareCenterId, Timestamp firstreceiveTime) {
        this(receiveTime,tipLimit,taskDuration,shareCenterId);
        this.firstreceiveTime = (Timestamp)ObjectCloneUtil.cloneObject(firstreceiveTime);
    }
    
    /**
     * Like the five-argument constructor with a change time, but the change time is left null.
     */
    public SimpleJob(Timestamp receiveTime, BigDecimal tipLimit, BigDecimal taskDuration,long shareCenterId) {
        super();
        this.receiveTime = (Timestamp)ObjectCloneUtil.cloneObject(receiveTime);
        this.tipLimit = tipLimit;
        this.taskDuration = taskDuration;
        this.shareCenterId = shareCenterId;
    }
    
    /**
     * Only the share center id is set; all timing and priority fields stay null.
     */
    public SimpleJob(long shareCenterId) {
        this.shareCenterId = shareCenterId;
    }
    
    public Timestamp getReceiveTime() {
        return  (Timestamp)ObjectCloneUtil.cloneObject(receiveTime);
    }

    public void setReceiveTime(Timestamp receiveTime) {
        this.receiveTime =  (Timestamp)ObjectCloneUtil.cloneObject(receiveTime);
    }

    public String getJobPriority() {
        return jobPriority;
    }

    public void setJobPriority(String jobPriority) {
        this.jobPriority = jobPriority;
    }

    /**
     * There is no setter for the tip limit, so it can only be given through a constructor.
     */
    public BigDecimal getTipLimit() {
        return tipLimit;
    }
    
    /**
     * This getter and its setter read and write the taskDuration field.
     */
    public BigDecimal getTaskduration() {
        return taskDuration;
    }
    
    public void setTaskduration(BigDecimal taskduration) {
        this.taskDuration = taskduration;
    }
    
    
    public Timestamp getChangeTime() {
        return (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
    }

    public void setChangeTime(Timestamp changeTime) {
        this.changeTime = (Timestamp)ObjectCloneUtil.cloneObject(changeTime);
    }

    /**
     * The priority value and the job priority string are set separately; nothing here keeps them
     * consistent.
     */
    public void setPriorityValue(BigDecimal priorityValue) {
        this.priorityValue = priorityValue;
    }
    
    public BigDecimal getPriorityValue() {
        return priorityValue;
    }

    public long getShareCenterId() {
        return shareCenterId;
    }

    public void setShareCenterId(long shareCenterId) {
        this.shareCenterId = shareCenterId;
    }

    public long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    /**
     * The complete time is stored and returned as given, without cloneObject.
     */
    public Timestamp getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Timestamp completeTime) {
        this.completeTime = completeTime;
    }

    /**
     * Unlike the five-argument constructor, this getter and its setter do not pass the value
     * through cloneObject.
     */
    public Timestamp getFirstreceiveTime() {
        return firstreceiveTime;
    }

    public void setFirstreceiveTime(Timestamp firstreceiveTime) {
        this.firstreceiveTime = firstreceiveTime;
    }

}
