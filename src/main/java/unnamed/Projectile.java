package unnamed;

/** A shot the AI considers: where it starts, aims and lands, and what it would do (16.16 values). */
public final class Projectile {
    byte type;       // weapon id
    int score;       // damage to other teams
    int penalty;     // weighted damage to the own team
    int mode;        // 3 close attack, 0 thrown, -1 none
    int x;
    int y;
    int endX;
    int endY;
    int hitX;
    int hitY;
    int dir;         // facing, -1 or 1
    /**
     * 32768 is 90 degrees.
     */
    int angle;       // 0..65536 = 0..180 degrees
    int speed;       // launch power
    int velX;
    int velY;
    int range;       // splash radius
    int edgeDamage;  // damage at the edge
    int centreDamage; // damage at the centre

    /** Below 0 when this shot is worse than the other: it gains less (score minus penalty). */
    int compareWith(Projectile other) {
        // The subtraction is done in long so score minus penalty cannot overflow. Equal gains give
        // 0.
        return Long.compare((long) score - penalty, (long) other.score - other.penalty);
    }
}
