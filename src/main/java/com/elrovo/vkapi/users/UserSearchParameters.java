/*
 * Holds the parameter set for a user search. The constructor registers every supported key through
 * addVariable. Each fluent setter stores one value with put and returns this, so calls chain, e.g.
 * create().setSearchText("x").setCount(50). create is a static shorthand for the constructor. None
 * of the setters checks its value, so valid codes and ids are up to the caller.
 */
package com.elrovo.vkapi.users;

import com.elrovo.vkapi.ApiParameters;
import com.elrovo.vkapi.enums.UserSearchFields;

public class UserSearchParameters extends ApiParameters {
    
    public static UserSearchParameters create(){
        return new UserSearchParameters();
    }
    
    /**
     * Registers all keys in a fixed order; only offset "0", count "20", sex 0, online false and
     * has_photo false are given an initial value here.
     */
    public UserSearchParameters() {
        addVariable("q");
        addVariable("sort");
        addVariable("offset", "0");
        addVariable("count", "20");
        addVariable("fields");
        addVariable("city");
        addVariable("country");
        addVariable("hometown");
        addVariable("university_country");
        addVariable("university");
        addVariable("university_year");
        addVariable("university_faculty");
        addVariable("university_chair");
        addVariable("sex", 0);
        addVariable("status");
        addVariable("age_from");
        addVariable("age_to");
        addVariable("birth_day");
        addVariable("birth_month");
        addVariable("birth_year");
        addVariable("online", false);
        addVariable("has_photo", false);
        addVariable("school_country");
        addVariable("school_city");
        addVariable("school_class");
        addVariable("school");
        addVariable("school_year");
        addVariable("religion");
        addVariable("company");
        addVariable("position");
        addVariable("group_id");
        addVariable("from_list");
    }
    
    /**
     * The text is stored exactly as given, with no trimming or checks.
     */
    public UserSearchParameters setSearchText(String text){
        put("q", text);
        return this;
    }
    
    /**
     * Stores the sort code unchanged.
     */
    public UserSearchParameters setSortType(int type){
        put("sort", type);
        return this;
    }
    
    /**
     * Sets the key that the constructor registered with "0".
     */
    public UserSearchParameters setOffset(int offset){
        put("offset", offset);
        return this;
    }
    
    /**
     * Sets the key that the constructor registered with "20".
     */
    public UserSearchParameters setCount(int count){
        put("count", count);
        return this;
    }
    
    /**
     * Joins each field's getValue with commas and then drops the trailing comma, so fields "a" and
     * "b" give "a,b". With no fields the builder is empty, and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public UserSearchParameters setFields(UserSearchFields... fields){
        StringBuilder builder = new StringBuilder();
        for(UserSearchFields field : fields){
            builder.append(field.getValue()).append(",");
        }
        put("fields", builder.substring(0, builder.length() - 1));
        return this;
    }
    
    /**
     * Takes a numeric city id, not a name.
     */
    public UserSearchParameters setCity(int cityId){
        put("city", cityId);
        return this;
    }
    
    public UserSearchParameters setCountry(int countryId){
        put("country", countryId);
        return this;
    }
    
    public UserSearchParameters setHometown(int hometown){
        put("hometown", hometown);
        return this;
    }
    
    public UserSearchParameters setUniversityCountry(int universityCountry){
        put("university_country", universityCountry);
        return this;
    }
    
    public UserSearchParameters setUniversity(int university){
        put("university", university);
        return this;
    }
    
    public UserSearchParameters setUniversityYear(int universityYear){
        put("university_year", universityYear);
        return this;
    }
    
    public UserSearchParameters setUniversityFaculty(int university_faculty){
        put("university_faculty", university_faculty);
        return this;
    }
    
    public UserSearchParameters setUniversityChair(int university_chair){
        put("university_chair", university_chair);
        return this;
    }
    
    /**
     * Sets the key that the constructor registered with 0.
     */
    public UserSearchParameters setSex(int sex){
        put("sex", sex);
        return this;
    }
    
    /**
     * Stores the status code unchanged.
     */
    public UserSearchParameters setStatus(int status){
        put("status", status);
        return this;
    }
    
    /**
     * age_from and age_to are set independently, and nothing checks that the lower bound is below
     * the upper one.
     */
    public UserSearchParameters setAgeFrom(int ageFrom){
        put("age_from", ageFrom);
        return this;
    }
    
    public UserSearchParameters setAgeTo(int ageTo){
        put("age_to", ageTo);
        return this;
    }
    
    /**
     * The day, month and year setters each store their own key, so any subset of them can be
     * given.
     */
    public UserSearchParameters setBirthDay(int birthDay){
        put("birth_day", birthDay);
        return this;
    }
    
    public UserSearchParameters setBirthMonth(int birthMonth){
        put("birth_month", birthMonth);
        return this;
    }
    
    public UserSearchParameters setBirthYear(int birthYear){
        put("birth_year", birthYear);
        return this;
    }
    
    /**
     * Sets the key that the constructor registered with false.
     */
    public UserSearchParameters setOnline(boolean online){
        put("online", online);
        return this;
    }
    
    /**
     * Sets the key that the constructor registered with false.
     */
    public UserSearchParameters setHasPhoto(boolean hasPhoto){
        put("has_photo", hasPhoto);
        return this;
    }
    
    /**
     * The school setters take numeric ids, except setSchoolClass, whose int is also stored
     * unchanged.
     */
    public UserSearchParameters setSchoolCountry(int schoolCountry){
        put("school_country", schoolCountry);
        return this;
    }
    
    public UserSearchParameters setSchoolCity(int schoolCity){
        put("school_city", schoolCity);
        return this;
    }
    
    public UserSearchParameters setSchoolClass(int schoolClass){
        put("school_class", schoolClass);
        return this;
    }
    
    public UserSearchParameters setSchool(int school){
        put("school", school);
        return this;
    }
    
    public UserSearchParameters setSchoolYear(int schoolYear){
        put("school_year", schoolYear);
        return this;
    }
    
    /**
     * religion, company and position take free text, stored as given.
     */
    public UserSearchParameters setReligion(String religion){
        put("religion", religion);
        return this;
    }
    
    public UserSearchParameters setCompany(String company){
        put("company", company);
        return this;
    }
    
    public UserSearchParameters setPosition(String position){
        put("position", position);
        return this;
    }
    
    /**
     * Takes a numeric group id.
     */
    public UserSearchParameters setGroupId(int groupId){
        put("group_id", groupId);
        return this;
    }
    
    /**
     * Builds a comma list from the two flags: (true,true) gives "friends,subscriptions",
     * (true,false) gives "friends", (false,true) gives "subscriptions", and (false,false) gives
     * "".
     */
    public UserSearchParameters setFromList(boolean friends, boolean subscriptions){
        String value = "";
        if(friends) value += "friends";
        if(friends && subscriptions) value += ",";
        if(subscriptions) value += "subscriptions";
        put("from_list", value);
        return this;
    }
    
}
