package com.lanvilix.beingintouch.filter;

import java.util.ArrayList;

/**
 * Holds the job filter choices the user has picked. It has no Gson mapping. Every field stays null
 * until its setter runs.
 */
public class JobFilter {

    private String category;
    private String industry;
    private String experience;
    private String location;
    private String salary;
    private ArrayList<String> skills;

    /**
     * Returns the same list instance that setSkills stored, so changes made by a caller show up
     * here too.
     */
    public ArrayList<String> getSkills() {
        return skills;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public void setSkills(ArrayList<String> skills) {
        this.skills = skills;
    }

    public String getSalary() {
        return salary;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIndustry() {
        return industry;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getExperience() {
        return experience;
    }
}
