/*
 * Describes one entity with its latitude and longitude plus name, address, message, date and
 * distance, all as strings.
 */
package com.cynoro.dalrefen.util;

public class EntityData {

    public String unit;
    public double latitude;
    public double longitude;
    public String entity_id;
    public String push_message;
    public String entity_name;
    public String entity_address;
    public String adddate;
    public String duration;
    public String distance;
    public String status;
    int min_distance;
}
