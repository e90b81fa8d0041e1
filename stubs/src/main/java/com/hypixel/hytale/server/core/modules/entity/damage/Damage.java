// Stand-in for the game server's Damage: an event that a store hands to the damaged entity.
package com.hypixel.hytale.server.core.modules.entity.damage;

public class Damage {

    private final DamageCause cause;
    private final float amount;

    public Damage(Source source, DamageCause cause, float amount) {
        this.cause = cause;
        this.amount = amount;
    }

    public DamageCause getCause() {
        return cause;
    }

    public float getAmount() {
        return amount;
    }

    // Who or what dealt the damage
    public interface Source {
    }

    public static class EnvironmentSource implements Source {

        public EnvironmentSource(String type) {
        }
    }
}
