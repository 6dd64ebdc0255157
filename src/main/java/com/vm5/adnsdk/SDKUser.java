/*
 * Holds the user's optional gender and year of birth in static fields shared across the process.
 * Both stay null until set.
 */
package com.vm5.adnsdk;

import java.util.Calendar;

public class SDKUser  {
    private static Integer yearOfBirth = null;
    private static Gender gender = null;

    private SDKUser(){}

    public static void setGender(Gender selectedGender){
        gender = selectedGender;
    }

    public static void setYearOfBirth(Integer userYearOfBirth){
        yearOfBirth = userYearOfBirth;
    }

    /**
     * Converts an age to a birth year with the current calendar year, so age 30 in year Y stores Y
     * minus 30. A null age throws when unboxed.
     */
    public static void setAge(Integer age){
        Calendar calendar = Calendar.getInstance();
        setYearOfBirth(calendar.get(Calendar.YEAR) - age);
    }

    public static Gender getGender(){
        return gender;
    }

    public static Integer getYearOfBirth(){
        return yearOfBirth;
    }



    /**
     * toString returns the one-letter code, so FEMALE gives "F".
     */
    public enum Gender {
        MALE("M"),
        FEMALE("F"),
        OTHER("O");

        private final String text;
        Gender(String str) { this.text = str; }
        @Override
        public String toString(){ return text;}
    }
}
