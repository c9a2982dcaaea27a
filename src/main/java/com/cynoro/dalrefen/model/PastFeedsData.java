/*
 * Records a visited entity's id, name and last visit date as strings.
 */
package com.cynoro.dalrefen.model;

public class PastFeedsData {

    public String entityID;
    public String entityName;
    public String lastVisitDate;
}
