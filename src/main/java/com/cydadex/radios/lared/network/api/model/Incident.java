/*
 * Holds one match event: the minute, the player names involved, the side as the POSITION_HOME or
 * POSITION_AWAY string, and a raw type code that getType maps to the Type enum on each call.
 */
package com.cydadex.radios.lared.network.api.model;

public class Incident {

    public static final String POSITION_AWAY = "AWAY";
    public static final String POSITION_HOME = "HOME";

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    Integer timeMin;
    String playerName;
    String playerOffName;
    String playerOnName;
    String position;
    String type;

    public Integer getTimeMin() {
        return timeMin;
    }

    public void setTimeMin(Integer timeMin) {
        this.timeMin = timeMin;
    }

    /**
     * The stored code is resolved on every call; a null or unrecognised code gives OTHER.
     */
    public Type getType() {
        return Type.findByName(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPlayerOffName() {
        return playerOffName;
    }

    public void setPlayerOffName(String playerOffName) {
        this.playerOffName = playerOffName;
    }

    public String getPlayerOnName() {
        return playerOnName;
    }

    public void setPlayerOnName(String playerOnName) {
        this.playerOnName = playerOnName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public enum Type {
        SUBSTITUTION("SUBS"),
        YELLOW_CARD("YC"),
        SECOND_YELLOW_CARD("Y2C"),
        RED_CARD("RC"),
        GOAL("G"),
        PENALTY_GOAL("PG"),
        OTHER("");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Scans values() in declaration order and needs an exact, case-sensitive match, so "YC"
         * gives YELLOW_CARD while "yc" or null gives OTHER.
         */
        public static Type findByName(String name) {
            for (Type type : Type.values()) {
                if (type.getName().equals(name)) {
                    return type;
                }
            }
            return OTHER;
        }
    }
}
