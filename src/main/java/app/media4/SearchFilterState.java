/*
 * Mutable holder for search and paging state, made of plain getters and setters. The only logic is
 * reset and the joining of tag and id lists into strings. reset restores the source name, the
 * active, paused, filtered, selected and enabled flags, the paging counters and the query. It
 * leaves sorted, grouped, limit, tagNames, itemIds, hidden and cloudSelected as they were.
 */
package app.media4;

import java.util.ArrayList;

public final class SearchFilterState {
        
	private boolean active;
	
	private boolean paused;
	
	private int startIndex;
	
	private int pageSize;
	
	private int totalCount;
	
	private boolean sorted;
	
	private boolean grouped;
	
    private int limit;
    
    /**
     * tagNames and itemIds stay null until their setters run, and reset does not clear them.
     */
    private String tagNames;
    
    private String itemIds;
    
    private boolean hidden;

    private boolean cloudSelected;
    
	public String getTagNames()
    {
    	return tagNames;
    }

	public String getItemIds() {
		return itemIds;
	}
	
    /**
     * Defaults to true, and reset sets it back to true.
     */
    private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	private String query = "";
	
	public boolean isFiltered() {
		return filtered;
	}

	private boolean filtered = false;
	
	public boolean isActive() {
		return active;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public boolean isSorted() {
		return sorted;
	}

	private boolean selected = false;
	
	/**
	 * The values here match the field initializers, so the fields it touches read as they do on a
	 * new instance.
	 */
	public void reset()
	{
        sourceName = "Ad_Hoc";
        active = false;
        paused = false;
        startIndex = 0;
        pageSize = 0;
        totalCount = 0;
        filtered = false;
        selected = false;
        offset = 0;
        count = 0;
        enabled = true;
        query = "";
	}
	
	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}
	/**
	 * The query is stored as given, so null can replace the empty default.
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}
		
	private int offset = 0;
	 
	private int count = 0;

	private String sourceName = "Ad_Hoc";

	/**
	 * Each tag is followed by a space, so ["a", "b"] becomes "a b " with a trailing space and an
	 * empty list becomes "". A null list throws NullPointerException in the loop.
	 */
	public void setTagNames(ArrayList<String> tagNames)
	{ 
	       StringBuffer sb = new StringBuffer();
			for (String t: tagNames)
			{
				sb.append(t);
			    sb.append(" ");
			}
		this.tagNames = sb.toString();
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSourceName(String name) {
		this.sourceName = name;
		
	}

	/**
	 * Same joining as setTagNames: [3, 17] becomes "3 17 ".
	 */
	public void setItemIds(ArrayList<Integer> itemIds) {
		StringBuffer sb = new StringBuffer();
		for (Integer id : itemIds)
		{
			sb.append(id);
		    sb.append(" ");
		}
		this.itemIds = sb.toString();
	}

	public void setFiltered(boolean filtered) {
		this.filtered  = filtered;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getQuery() {
		return query;
	}

	public void setStartIndex(int i) {
		 
        startIndex = i;		
	}

	public void setCloudSelected(boolean cloudSelected) {
		this.cloudSelected = cloudSelected;
	}

	public boolean isCloudSelected() {
		return cloudSelected;
	}

	public void setSelected(boolean selected) {
		 
        this.selected = selected;		
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setTotalCount(int totalCount) {
		 
        this.totalCount = totalCount;
	}

	public void setHidden(boolean hidden) {
		 
        this.hidden = hidden;
	}

	public int getStartIndex() {
		 
		return startIndex;
	}

	public void setLimit(int limit) {
		 
		this.limit = limit;
	}

	public void setPaused(boolean paused) {
		 
		this.paused = paused;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setGrouped(boolean grouped) {
		 
		this.grouped = grouped;
	}

	public int getLimit() {
		return this.limit;
	}

	public void setSorted(boolean sorted) {
		 
		this.sorted = sorted;
	}    
}
