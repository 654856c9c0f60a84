package de.tormetia.city;

/** Role of a city member; stored as {@code city_members.role}. */
public enum CityRole {
    MAYOR,
    CITIZEN
}
