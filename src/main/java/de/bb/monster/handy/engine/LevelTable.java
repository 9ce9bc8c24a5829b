/*
 * Maps a Monster2's or Monster's experience, or a Weapon's power, to a level from 1 to 36 using
 * lazily built thresholds of 1000*n(n+1)/2.
 */
package de.bb.monster.handy.engine;

public final class LevelTable
{

    // xpLevel[n] is the experience needed to go from level 1 to level n + 1
    private static long xpLevel[];

    public static int levelOf(Object o)
    {
        int level = 1;
        if(xpLevel == null)
        {
            xpLevel = new long[36];
            xpLevel[0] = 0L;
            for(int n = 1; n < 36; n++)
                xpLevel[n] = xpLevel[n - 1] + n * 1000;

        }
        int xp = 0;
        if(o instanceof Monster2)
            xp = ((Monster2)o).experience;
        else
        if(o instanceof Weapon)
            xp = ((Weapon)o).power;
        else
        if(o instanceof Monster)
            xp = ((Monster)o).experience;
        int i = 0;
        // Counts the thresholds at or below xp: xp 3000 passes 1000 and 3000, giving level 3.
        for(; i++ < 35 && xpLevel[i] <= (long)xp; level++);
        return level;
    }

}
