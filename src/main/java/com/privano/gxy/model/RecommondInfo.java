/*
 * Holds one task's dates, description, rate and reminder settings as public fields, each also
 * reachable through a getter and setter, so both routes change the same state. Identity rests on
 * id alone: equals and hashCode ignore every other field. Two copies of a task with the same id
 * therefore match in lists and sets even when their status or reminder differs.
 */
package com.privano.gxy.model;

/**
 * One task of the member (a row of /estimate/memberTask), kept in FinalDb "tnb_remind.db"; id is
 * the memberTaskId. Two rows are equal when their ids are.
 */
public class RecommondInfo {

	public String id;
	public String updateStatusDt;
	public String endDt;
	public String startDt;
	public String taskDesc;
	public String vhActionId;
	public String rateValue;
	public String remindTime;
	public String actionDesc;
	public boolean isRemind;
	public int status;
	public int rateType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUpdateStatusDt() {
		return updateStatusDt;
	}

	public void setUpdateStatusDt(String updateStatusDt) {
		this.updateStatusDt = updateStatusDt;
	}

	public String getEndDt() {
		return endDt;
	}

	public void setEndDt(String endDt) {
		this.endDt = endDt;
	}

	public String getStartDt() {
		return startDt;
	}

	public void setStartDt(String startDt) {
		this.startDt = startDt;
	}

	public String getTaskDesc() {
		return taskDesc;
	}

	public void setTaskDesc(String taskDesc) {
		this.taskDesc = taskDesc;
	}

	public String getVhActionId() {
		return vhActionId;
	}

	public void setVhActionId(String vhActionId) {
		this.vhActionId = vhActionId;
	}

	public String getRateValue() {
		return rateValue;
	}

	public void setRateValue(String rateValue) {
		this.rateValue = rateValue;
	}

	public String getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	public boolean getIsRemind() {
		return isRemind;
	}

	public void setIsRemind(boolean isRemind) {
		this.isRemind = isRemind;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getRateType() {
		return rateType;
	}

	public void setRateType(int rateType) {
		this.rateType = rateType;
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null, since null is not an instance of any type.
		if (!(o instanceof RecommondInfo)) {
			return false;
		}
		String other = ((RecommondInfo) o).id;
		// Two objects with null ids are equal to each other, but never equal to one that has an
		// id.
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals; changing id on an object already in a hash set leaves it
		// under its old hash, where lookups miss it.
		return id == null ? 0 : id.hashCode();
	}
}
