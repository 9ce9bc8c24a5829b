/*
 * Runs a turn-based fight between two monsters and records what happens in a NamedList log. Each
 * fighter's artifacts are split by name into two tables: `activeEffects` holds the choices a
 * fighter can still pick, and `pendingEffects` holds the effects in force. Every stat query
 * (`sumEffectValue`, `findEffectOn`, `effectsWithPrefix`) reads only the in-force table. Each call
 * to `fight` runs one round in a fixed order: stun checks, moving the picked choices into force,
 * start effects, two attacks, poison, expiry, and then adding effects queued for the next round.
 * `checkDeath` runs between steps and can end the fight. `saveState` and `loadState` carry health,
 * outcome, log and both tables as bytes, with the two fighters' roles swapped on load.
 */
package de.bb.monster.handy.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Every property value of an effect that a method here walks key by key is passed to
 * `Integer.parseInt` before its key is checked. Those values must therefore be integer strings, or
 * a `NumberFormatException` ends the call.
 */
public final class FightEngine {
  /**
   * Works on `copy()` results of both monsters. After preparing the fighters, it picks who attacks
   * first and opens the log with that fighter's name listed first.
   */
  public FightEngine(Monster2 first, Monster2 second) {
    firstFighter = first.copy();
    secondFighter = second.copy();
    activeEffects = new Hashtable();
    pendingEffects = new Hashtable();
    pendingUpgrades = new Hashtable();
    prepareFighter(firstFighter);
    prepareFighter(secondFighter);
    random = new Random(System.currentTimeMillis());
    try {
      Thread.sleep(10L);
    } catch (InterruptedException x) {}
    // The higher INITIATIVE sum among in-force effects attacks first. A tie calls
    // `rollPercent(50)`, which favours the first monster on rolls 0 to 50, that is 51 of the 100
    // possible rolls.
    int i1 = sumEffectValue("INITIATIVE", firstFighter);
    int i2 = sumEffectValue("INITIATIVE", secondFighter);
    if(i1 > i2) {
      firstAttackerName = firstFighter.getName();
      log = new NamedList(firstFighter.getName(), secondFighter.getName());
    } else
    if(i1 < i2) {
      firstAttackerName = secondFighter.getName();
      log = new NamedList(secondFighter.getName(), firstFighter.getName());
    } else
    if(rollPercent(50)) {
      firstAttackerName = firstFighter.getName();
      log = new NamedList(firstFighter.getName(), secondFighter.getName());
    } else {
      firstAttackerName = secondFighter.getName();
      log = new NamedList(secondFighter.getName(), firstFighter.getName());
    }
  }

  /**
   * Sorts the monster's weapon entries, armor artifacts and skills by their `active` flag into the
   * choice list or the in-force list. It also resets `finished` and `firstFighterWon`, so it must
   * run before any round.
   */
  private void prepareFighter(Monster2 mon) {
    finished = false;
    Vector activeFighters = new Vector();
    Vector pendingFighters = new Vector();
    for(Enumeration ea1 = mon.getWeapon().entries.elements(); ea1.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea1.nextElement();
      if(a.active)
        activeFighters.addElement(a);
      else
        pendingFighters.addElement(a);
    }

    for(Enumeration ea2 = mon.getArmor().artifacts.elements(); ea2.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea2.nextElement();
      if(a.active)
        activeFighters.addElement(a);
      else
        pendingFighters.addElement(a);
    }

    for(Enumeration ea3 = mon.skills.elements(); ea3.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea3.nextElement();
      // SCALE-prefixed skill values grow by a tenth per health point above 1. For example, value
      // 10 at health 5 gives 10 + 10*4/10 = 14. The result is written back into the skill's own
      // properties.
      for(Enumeration upd = a.getPropertiesWithPrefix("SCALE").keys(); upd.hasMoreElements();) {
        String key = (String)upd.nextElement();
        int value = Integer.parseInt((String)a.properties.get(key));
        value += (value * (mon.getHealth() - 1)) / 10;
        a.properties.put(key, String.valueOf(value));
      }

      if(a.active)
        activeFighters.addElement(a);
      else
        pendingFighters.addElement(a);
    }

    // Both tables are keyed by fighter name, so the two fighters need distinct names or the second
    // `put` replaces the first fighter's lists.
    activeEffects.put(mon.getName(), activeFighters);
    pendingEffects.put(mon.getName(), pendingFighters);
    firstFighterWon = false;
  }

  /**
   * `Math.abs(nextInt() % 100)` yields 0 to 99, and the check is `<=`. So `p` 0 still succeeds on
   * roll 0, and `p` 99 or more always succeeds.
   */
  private boolean rollPercent(int p) {
    int roll = Math.abs(random.nextInt() % 100);
    return roll <= p;
  }

  /**
   * Resolves one attack. It sums the bonuses from the attacker's and the target's triggered
   * in-force effects, checks stun-style cancellations, then runs one damage roll per hit through
   * parry, `applyDamage`, and a possible DMGBYHIT counter-damage.
   */
  private void applyEffects(Monster2 attacker, Monster2 target) {
    int dexBonus = 0;
    int psiBonus = 0;
    int attBonus = 0;
    int defPsiBonus = 0;
    int defBonus = 0;
    int dmgTNum = 1;
    int dmgTDenum = 1;
    int strBonus = 0;
    int strength = 0;
    int accuracy = 0;
    int damageBonus = 0;
    int psiDmgBonus = 0;
    int dmgByHit = 0;
    int hits = 1;
    // `stunnedFighters` is rebuilt at the start of each `fight` call, so this method is only valid
    // inside a round.
    boolean attackerStunned = stunnedFighters.get(attacker.getName()) != null;
    boolean targetStunned = stunnedFighters.get(target.getName()) != null;
    // Changes to the weapon description below act on `attWeapon` for this attack only.
    // WEAPONMUTATE alone also rewrites the attacker's own weapon, so that change carries into
    // later rounds.
    Weapon attWeapon = attacker.getWeapon().copy();
    Weapon defWeapon = target.getWeapon().copy();
    Monster defShield = target.getArmor();
    Vector attackers = (Vector)pendingEffects.get(attacker.getName());
    // A stunned attacker gets none of its own effect bonuses, including extra hits and weapon
    // mutation.
    if(!attackerStunned) {
      // Walks a snapshot of the list so that changes to the in-force list cannot disturb the
      // enumeration.
      Vector attackersScaled = copyVector(attackers);
      for(Enumeration ea = attackersScaled.elements(); ea.hasMoreElements();) {
        Artifact a = null;
        a = (Artifact)ea.nextElement();
        if(isEffectTriggered(a)) {
          Enumeration keys = a.properties.keys();
          while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            int val = Integer.parseInt((String)a.properties.get(key));
            if(key.equals("DMG")) {
              damageBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DMGPSI")) {
              psiDmgBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DMGDMGPSI")) {
              damageBonus += val;
              psiDmgBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("ATT")) {
              attBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("STR")) {
              strBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DEX")) {
              dexBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("PSI")) {
              psiBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            // OPP keys on the attacker's effects raise or lower the target's defence. The log
            // entry therefore names the target as the receiver.
            if(key.equals("DEFOPP")) {
              defBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DEFPSIOPP") || key.equals("PSIOPP")) {
              defPsiBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DEFDEFPSIOPP")) {
              defPsiBonus += val;
              defBonus += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DMGMUL")) {
              dmgTNum += val;
              log.addEntry(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("DMGDIV")) {
              dmgTDenum += val;
              // DMGDIV logs the raw property value instead of the effect name and is always tagged
              // negative. A DMGDIV of 1 raises the divisor from 1 to 2, halving damage.
              log.addEntry(a.name, "NEGATIVE_EFFECT", (String)a.properties.get(key), attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            // ADDHIT adds extra damage rolls to the loop below. For example, ADDHIT 2 gives three
            // hits.
            if(key.equals("ADDHIT")) {
              hits += val;
              log.addEntry(a.name, "DMG_EFFECT", a.name, attacker.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key.equals("WEAPONMUTATE")) {
              // Toggles the real weapon between PSIWAFFE and STRWAFFE. Any other description
              // becomes PSIWAFFE.
              attacker.getWeapon().description = attacker.getWeapon().description.equals("PSIWAFFE") ? "STRWAFFE" : "PSIWAFFE";
              attWeapon.description = attacker.getWeapon().description;
              continue;
            }
            if(key.equals("WEAPONMUTATEPSI")) {
              attWeapon.description = "PSIWAFFE";
              continue;
            }
            if(key.equals("WEAPONMUTATESTR")) {
              attWeapon.description = "STRWAFFE";
              continue;
            }
            if(key.equals("WEAPONMUTATEDEX")) {
              attWeapon.description = "DEXWAFFE";
            }
          }
        }
      }

    }
    Vector defenders = (Vector)pendingEffects.get(target.getName());
    // A stunned target gets no defensive bonuses, and neither its disarm nor its
    // opponent-weakening effects fire.
    if(!targetStunned) {
      Vector defendersSC = copyVector(defenders);
      for(Enumeration ea3 = defendersSC.elements(); ea3.hasMoreElements();) {
        Artifact a = null;
        a = (Artifact)ea3.nextElement();
        if(isEffectTriggered(a)) {
          Enumeration keys3 = a.properties.keys();
          while(keys3.hasMoreElements()) {
            String key3 = (String)keys3.nextElement();
            int val3 = Integer.parseInt((String)a.properties.get(key3));
            if(key3.equals("DEF")) {
              defBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("DEFPSI") || key3.equals("PSI")) {
              defPsiBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("DEFDEFPSI")) {
              defBonus += val3;
              defPsiBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), target.getName(), a.getUses(), a.isFresh());
              continue;
            }
            // The target's OPP keys change the attacker's numbers. For example, ATTOPP -3 lowers
            // the attack by 3.
            if(key3.equals("ATTOPP")) {
              attBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("STROPP")) {
              strBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("DEXOPP")) {
              dexBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("PSIOPP")) {
              psiBonus += val3;
              log.addEntry(a.name, val3 < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", a.name, target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            if(key3.equals("DISARM")) {
              log.addEntry(a.name, "DISARM", (String)a.properties.get(key3), target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              // Replaces this attack's weapon with the attacker's weapon found under that name.
              // All later range and type checks use that weapon.
              attWeapon = attacker.findWeapon("UNBEWAFFNET");
              continue;
            }
            if(key3.equals("DMGDIVOPP")) {
              dmgTDenum += val3;
              log.addEntry(a.name, "NEGATIVE_EFFECT", (String)a.properties.get(key3), target.getName(), attacker.getName(), a.getUses(), a.isFresh());
              continue;
            }
            // DMGBYHIT is assigned, not summed, so the last matching effect in enumeration order
            // sets it.
            if(key3.equals("DMGBYHIT"))
              dmgByHit = val3;
          }
        }
      }

    }
    // An attacker with STUNATTACKSELF in force skips its attack, even though its bonuses were
    // already gathered and logged.
    Artifact ownStun = findEffectOn("STUNATTACKSELF", attacker);
    if(ownStun != null)
      return;
    Artifact stun = null;
    // A STUNATTACK effect on a non-stunned target cancels the whole attack and logs a STUN entry.
    if(!targetStunned && (stun = findEffectOn("STUNATTACK", target)) != null) {
      log.addEntry(stun.name, "STUN", "0", target.getName(), attacker.getName(), 1, true);
      return;
    }
    // The weapon type picks the attacking stat. A description matching none of the three leaves
    // `strength` at 0.
    if(attWeapon.description.equals("STRWAFFE")) {
      strength = attacker.getStrength() + strBonus;
    } else
    if(attWeapon.description.equals("DEXWAFFE")) {
      strength = attacker.getDexterity() + dexBonus;
    } else
    if(attWeapon.description.equals("PSIWAFFE")) {
      strength = attacker.getPsi() + psiBonus;
    }
    // Psi weapons are defended with psi plus the armor's agility. All other weapons are defended
    // with dexterity, both defence bonuses, the target's weapon accuracy and the armor's strength.
    // A null armor adds 0.
    accuracy = attWeapon.description.equals("PSIWAFFE") ? target.getPsi() + defPsiBonus + (defShield == null ? 0 : defShield.getAgility()) : target.getDexterity() + defBonus + dexBonus + defWeapon.getAccuracy() + (defShield == null ? 0 : defShield.getStrength());
    while(hits-- > 0) {
      // Worked example: with strength 20, no bonus and a random bonus of 5, attack = 35. With
      // accuracy 15, defence = max(5, 25) + 5 = 30. With weapon range 12, damage = 35*12/30 = 14.
      int attack = strength + attBonus + randomBonus() + 10;
      int defence = accuracy + 10;
      defence = Math.max(5, defence);
      defence += randomBonus();
      damage = attack * attWeapon.getRange() / defence;
      damage = Math.max(0, damage);
      damage = (damage * dmgTNum) / dmgTDenum;
      // Damage per hit is capped at four times the weapon range. For example, range 12 caps it at
      // 48.
      damage = Math.min(damage, attWeapon.getRange() * 4);
      boolean parried = false;
      if(!targetStunned) {
        // Each PARRY effect is rolled separately, and each success logs its own entry. One success
        // is enough to block the hit.
        for(Enumeration parries = effectsWithPrefix("PARRY", target).elements(); parries.hasMoreElements();) {
          Artifact parry = null;
          parry = (Artifact)parries.nextElement();
          int prozent = Integer.parseInt((String)parry.properties.get("PARRY"));
          if(rollPercent(prozent)) {
            log.addEntry(parry.name, "PARRY", attWeapon.name, attacker.getName(), target.getName(), 1, true);
            parried = true;
          }
        }

      }
      // The flat damage bonus is also divided by the divisor with integer division. For example, a
      // bonus of 5 with divisor 2 adds 2.
      if(!parried)
        if(attWeapon.description.equals("PSIWAFFE"))
          applyDamage(target, false, attWeapon.name, "CAUSE_PSIDMG", Math.max(0, damage + psiDmgBonus / dmgTDenum), targetStunned, "REFLECTDMGPSI", "SHIELDPSI", null);
        else
          applyDamage(target, false, attWeapon.name, "CAUSE_DMG", Math.max(0, damage + damageBonus / dmgTDenum), targetStunned, "REFLECTDMG", "SHIELD", null);
    }
    // `damage` still holds the value of the last hit rolled. Counter-damage needs that hit to have
    // done more than zero and the target to carry a DMGBYHIT effect.
    if(dmgByHit > 0 && damage > 0) {
      Artifact a = findEffectOn("DMGBYHIT", target);
      applyDamage(attacker, false, a.name, "CAUSE_DMG", dmgByHit, targetStunned, "REFLECTDMG", "SHIELD", null);
    }
  }

  /**
   * Effects without CHANCE always fire. With CHANCE the effect fires only when `rollPercent`
   * fails, for example on rolls above 30 when CHANCE is 30.
   */
  private boolean isEffectTriggered(Artifact a) {
    boolean triggered = true;
    if(a.properties.get("CHANCE") != null) {
      int prozent = Integer.parseInt((String)a.properties.get("CHANCE"));
      triggered = !rollPercent(prozent);
    }
    return triggered;
  }

  /**
   * Applies damage to `target` through its shield, then the opponent's drain effects, then the
   * target's reflect effect. `internal` only makes the log name the target as its own damage
   * source. `origin` is null for weapon hits and otherwise holds the effect that caused the
   * damage.
   */
  private void applyDamage(Monster2 target, boolean internal, String name, String cause, int dmg, boolean targetStunned, String reflectEffectName, String shieldEffectName, 
      Artifact origin) {
    int chaosDmg = dmg;
    int receiverShield = 0;
    // The shield amount is the sum over all matching effects, but only the first matching effect
    // is updated or removed. A stunned target gets no shield.
    if((receiverShield = sumEffectValue(shieldEffectName, target)) > 0 && !targetStunned) {
      Artifact shield = findEffectOn(shieldEffectName, target);
      int remainingShield = receiverShield - dmg;
      // Example: a shield of 10 against 14 damage lets 4 through, and since 10 - 14 is not
      // positive the shield effect is removed. A shield of 20 lets 0 through and keeps 6.
      chaosDmg = Math.max(0, dmg - receiverShield);
      if(remainingShield > 0)
        shield.properties.put(shieldEffectName, String.valueOf(remainingShield));
      else
        removePendingEffect(target.getName(), shield.name);
      log.addEntry(shield.name, "SHIELD", String.valueOf(receiverShield), target.getName(), target.getName(), shield.getUses(), shield.isFresh());
    }
    log.addEntry(name, cause, String.valueOf(chaosDmg), internal ? target.getName() : opponentOf(target).getName(), target.getName(), 1, true);
    target.damage(chaosDmg);
    // Drains belong to the damage dealer. DRAIN heals only from weapon hits (`origin` null).
    // DRAINDMG heals only when the origin has a DEALDMG-prefixed property.
    Enumeration drains = effectsWithPrefix("DRAIN", opponentOf(target)).elements();
    while(drains.hasMoreElements()) {
      Artifact drain = null;
      drain = (Artifact)drains.nextElement();
      if(drain.properties.get("DRAINDMG") != null && origin != null && origin.getPropertiesWithPrefix("DEALDMG").size() > 0) {
        int prozent = Integer.parseInt((String)drain.properties.get("DRAINDMG"));
        // The heal is the damage divided by 100/percent in integer steps. For example, 25 percent
        // of 14 gives 14 / 4 = 3.
        log.addEntry(drain.name, "HEAL", String.valueOf(chaosDmg / (100 / prozent)), opponentOf(target).getName(), opponentOf(target).getName(), 1, true);
        opponentOf(target).heal(chaosDmg / (100 / prozent));
      }
      if(drain.properties.get("DRAIN") != null && origin == null) {
        int prozent = Integer.parseInt((String)drain.properties.get("DRAIN"));
        log.addEntry(drain.name, "HEAL", String.valueOf(chaosDmg / (100 / prozent)), opponentOf(target).getName(), opponentOf(target).getName(), 1, true);
        opponentOf(target).heal(chaosDmg / (100 / prozent));
      }
    }
    // Reflection is based on `dmg` before the shield cut it and can be stopped by its own CHANCE.
    // The reflected damage hits the dealer directly, with no shield, drain or further reflection.
    Artifact reflect = findEffectOn(reflectEffectName, target);
    if(reflect != null && dmg > 0 && isEffectTriggered(reflect)) {
      int prozent = Integer.parseInt((String)reflect.properties.get(reflectEffectName));
      int refDmg = (prozent * dmg) / 100;
      log.addEntry(reflect.name, "REFLECTDMG", name, opponentOf(target).getName(), target.getName(), 1, true);
      log.addEntry(name, cause, String.valueOf(refDmg), target.getName(), opponentOf(target).getName(), 1, true);
      opponentOf(target).damage(refDmg);
    }
  }

  /**
   * Builds a new Vector with the same elements. A null input gives an empty Vector.
   */
  private static Vector copyVector(Vector in) {
    Vector out = new Vector();
    if(in != null) {
      Enumeration so = in.elements();
      while(so.hasMoreElements())
        out.addElement(so.nextElement());
    }
    return out;
  }

  /**
   * `nextInt() % 6` lies between -5 and 5, so the bonus ranges from 0 to 10.
   */
  private int randomBonus() {
    return random.nextInt() % 6 + 5;
  }

  /**
   * Counts down the uses of every in-force effect of both fighters and queues follow-up effects
   * into `newEffects`. It walks a snapshot so that removal is safe.
   */
  private void expireEffects() {
    for(Enumeration keys = pendingEffects.keys(); keys.hasMoreElements();) {
      String a = null;
      a = (String)keys.nextElement();
      Vector effects = copyVector((Vector)pendingEffects.get(a));
      for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
        Artifact effect = null;
        effect = (Artifact)ea.nextElement();
        effect.decrementUses();
        // Only effects with the `active` flag leave at zero uses. Others keep counting down and
        // stay in force.
        if(effect.getUses() == 0 && effect.active) {
          ((Vector)pendingEffects.get(a)).removeElement(effect);
          // Each IFDEL-prefixed property becomes its own new one-property effect with the parent's
          // name and level. It is added to the fighter's in-force list once `fight` ends the
          // round.
          Hashtable newEffects = effect.getPropertiesWithPrefix("IFDEL");
          for(Enumeration ea2 = newEffects.keys(); ea2.hasMoreElements();) {
            String name = null;
            name = (String)ea2.nextElement();
            Artifact art = new Artifact(effect.name, effect.getLevel(), true);
            art.properties.put(name, newEffects.get(name));
            ((Vector)this.newEffects.get(a)).addElement(art);
          }
        }
      }
    }
  }

  /**
   * Plays one round with each fighter's chosen choice effect, which may be null or named "NULL".
   * The log is cleared first, so after the fight ends it returns with an empty log and leaves
   * `round` unchanged.
   */
  public final void fight(Artifact firstChoice, Artifact secondChoice) {
    log.removeAllElements();
    if(finished)
      return;
    round++;
    stunnedFighters = new Hashtable();
    newEffects = new Hashtable();
    newEffects.put(firstFighter.getName(), new Vector());
    newEffects.put(secondFighter.getName(), new Vector());
    if(firstChoice != null && firstChoice.name.equals("NULL"))
      firstChoice = null;
    if(secondChoice != null && secondChoice.name.equals("NULL"))
      secondChoice = null;
    // Each fighter's change is cancelled by the opponent's STUNCHOSENUPGRADE, either on the
    // opponent's own new choice or already in force.
    boolean cancelledChange1 = handleStunUpgrade(firstFighter, secondChoice);
    boolean cancelledChange2 = handleStunUpgrade(secondFighter, firstChoice);
    // A chosen effect goes into force at once and leaves the choice list. `pendingUpgrades`
    // remembers it so that a stun can return it.
    if(firstChoice != null && !cancelledChange1) {
      pendingUpgrades.put(firstFighter.getName(), firstChoice);
      ((Vector)pendingEffects.get(firstFighter.getName())).addElement(firstChoice);
      removeActiveEffect(firstFighter.getName(), firstChoice.name);
    }
    if(secondChoice != null && !cancelledChange2) {
      pendingUpgrades.put(secondFighter.getName(), secondChoice);
      ((Vector)pendingEffects.get(secondFighter.getName())).addElement(secondChoice);
      removeActiveEffect(secondFighter.getName(), secondChoice.name);
    }
    // The first attacker acts first in every phase. Every later step is skipped once `checkDeath`
    // reports an end.
    if(firstFighter.getName().equals(firstAttackerName)) {
      applyStartEffects(firstFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyStartEffects(secondFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyEffects(firstFighter, secondFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyEffects(secondFighter, firstFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyPoison(firstFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyPoison(secondFighter);
    } else {
      applyStartEffects(secondFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyStartEffects(firstFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyEffects(secondFighter, firstFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyEffects(firstFighter, secondFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyPoison(secondFighter);
      if(!checkDeath(firstFighter, secondFighter))
        applyPoison(firstFighter);
    }
    checkDeath(firstFighter, secondFighter);
    // Expiry runs before the queued effects are added, so effects created this round are not
    // counted down until the next round.
    expireEffects();
    addEffectsTo(firstFighter, (Vector)newEffects.get(firstFighter.getName()));
    addEffectsTo(secondFighter, (Vector)newEffects.get(secondFighter.getName()));
  }

  /**
   * Appends the queued effects to the fighter's in-force list, keeping their order.
   */
  private void addEffectsTo(Monster2 fighter, Vector vector) {
    for(Enumeration ea = vector.elements(); ea.hasMoreElements();)
      ((Vector)pendingEffects.get(fighter.getName())).addElement(ea.nextElement());

  }

  /**
   * Logs the stun and returns true when the opponent of `def` stuns `def`'s choice. The argument
   * is checked first, and the opponent's in-force effects only when it lacks STUNCHOSENUPGRADE.
   */
  private boolean handleStunUpgrade(Monster2 def, Artifact upgrade) {
    Artifact upg = null;
    upg = upgrade == null || upgrade.properties.get("STUNCHOSENUPGRADE") == null ? findEffectOn("STUNCHOSENUPGRADE", opponentOf(def)) : upgrade;
    if(upg != null)
      log.addEntry(upg.name, "STUNUPGRADE", upg.name, opponentOf(def).getName(), def.getName(), upg.getUses(), upg.isFresh());
    if(upg == null)
      return false;
    else
      return true;
  }

  /**
   * Ends the fight when either health reaches 0 or less, logging a DEAD entry from the survivor to
   * the fallen.
   */
  private boolean checkDeath(Monster2 target, Monster2 attacker) {
    if(finished)
      return true;
    if(target.getHealth() > 0 && attacker.getHealth() > 0) {
      return false;
    } else {
      log.addEntry("", "DEAD", "0", target.getHealth() <= 0 ? attacker.getName() : target.getName(), target.getHealth() <= 0 ? target.getName() : attacker.getName(), 1, true);
      // It is called only as `(firstFighter, secondFighter)`, so this marks whether the first
      // fighter survived. If both die, it is false.
      firstFighterWon = target.getHealth() > 0;
      finished = true;
      return true;
    }
  }

  /**
   * Scores the outcome for the first fighter. `first` is the opponent's strength and `second` is
   * the first fighter's own, and a weaker opponent lowers the score by 10 percent per point of
   * difference.
   */
  public final int advantageScore() {
    int score = 0;
    int first = secondFighter.getLevel() + secondFighter.getWeapon().getLevel() + secondFighter.getArmor().getLevel() + secondFighter.rounds;
    int second = firstFighter.getLevel() + firstFighter.getWeapon().getLevel() + firstFighter.getArmor().getLevel();
    int multi = hasFirstWon() ? 100 : 25;
    if(!hasFirstWon())
      first = Math.min(second, first);
    score = first * multi;
    // Example: a win with opponent 8 and self 10 gives 800 - 10*2*800/100 = 640. A loss with
    // opponent 12 and self 10 clamps to 10*25 = 250. Ten or more points of difference bring the
    // score to 0.
    score = Math.max(0, score - (first < second ? 10 * Math.abs(second - first) * score / 100 : 0));
    return score;
  }

  /**
   * Applies one fighter's poison effects, then advances its NEXTKR and ADDTO effects. Nothing runs
   * when either fighter is dead or this one is stunned.
   */
  private void applyPoison(Monster2 def) {
    if(def.getHealth() <= 0 || opponentOf(def).getHealth() <= 0 || stunnedFighters.get(def.getName()) != null)
      return;
    Vector effs = (Vector)pendingEffects.get(def.getName());
    Vector effsCopy = copyVector(effs);
    Enumeration enumeration = effsCopy.elements();
    do {
      if(!enumeration.hasMoreElements())
        break;
      Artifact eff = (Artifact)enumeration.nextElement();
      if(isEffectTriggered(eff)) {
        Enumeration vars = eff.properties.keys();
        do {
          if(!vars.hasMoreElements())
            break;
          String var = (String)vars.nextElement();
          // POISON hurts the opponent and POISONSELF hurts the owner, each reduced by the
          // receiver's resistances. A fully resisted dose is not logged.
          if(var.equals("POISON")) {
            int val = Integer.parseInt((String)eff.properties.get(var));
            int poison = resistedAmount("POISON", val, opponentOf(def));
            opponentOf(def).damage(poison);
            if(poison > 0)
              log.addEntry(eff.name, "POISON", String.valueOf(poison), def.getName(), opponentOf(def).getName(), eff.getUses(), eff.isFresh());
          } else
          if(var.equals("POISONSELF")) {
            int val = Integer.parseInt((String)eff.properties.get(var));
            int poison = resistedAmount("POISON", val, def);
            def.damage(poison);
            if(poison > 0)
              log.addEntry(eff.name, "POISON", String.valueOf(poison), def.getName(), def.getName(), eff.getUses(), eff.isFresh());
          }
        } while(true);
      }
    } while(true);
    // This pass walks the live list rather than a snapshot, and it runs even for effects whose
    // CHANCE stopped them above.
    enumeration = effs.elements();
    do {
      if(!enumeration.hasMoreElements())
        break;
      Artifact eff = (Artifact)enumeration.nextElement();
      Enumeration vars = eff.properties.keys();
      do {
        if(!vars.hasMoreElements())
          break;
        String var = (String)vars.nextElement();
        // A NEXTKR key moves its rest into a new effect for the next round and is removed from
        // this one. For example, NEXTKRPOISON 5 becomes POISON 5, with the same uses, GROUP and
        // CHANCE.
        if(var.startsWith("NEXTKR")) {
          Artifact nextRound = new Artifact(eff.name, eff.getLevel(), true);
          nextRound.setUses(eff.getUses());
          nextRound.properties.put(var.substring("NEXTKR".length()), eff.properties.get(var));
          if(eff.properties.get("GROUP") != null)
            nextRound.properties.put("GROUP", eff.properties.get("GROUP"));
          if(eff.properties.get("CHANCE") != null)
            nextRound.properties.put("CHANCE", eff.properties.get("CHANCE"));
          eff.properties.remove(var);
          ((Vector)newEffects.get(def.getName())).addElement(nextRound);
          continue;
        }
        // Adds each round to another key of the same effect. For example, ADDTOPOISON 2 raises
        // POISON from 5 to 7. It does nothing if that key is absent.
        if(var.startsWith("ADDTO")) {
          String destVar = var.substring("ADDTO".length());
          if(eff.properties.containsKey(destVar)) {
            int destVal = Integer.parseInt((String)eff.properties.get(destVar));
            int addVal = Integer.parseInt((String)eff.properties.get(var));
            eff.properties.put(destVar, String.valueOf(destVal + addVal));
          }
        }
      } while(true);
    } while(true);
  }

  /**
   * Scales `val` by 100 minus the holder's RESIST value and the other fighter's RESISTOPP value.
   * Example: 20 poison with 30 + 20 resistance gives 20*50/100 = 10. Resistance of 100 or more
   * gives 0, and negative resistance increases the amount.
   */
  private int resistedAmount(String string, int val, Monster2 def) {
    return (val * Math.max(0, 100 - (sumEffectValue("RESIST" + string, def) + sumEffectValue("RESISTOPP" + string, opponentOf(def))))) / 100;
  }

  /**
   * Runs a fighter's start-of-round effects unless it is stunned: stun upgrades, resistance logs,
   * healing, direct damage, psi overload and group removal.
   */
  private void applyStartEffects(Monster2 att) {
    if(stunnedFighters.get(att.getName()) != null)
      return;
    // STUNUPGRADE stuns the opponent for this round and returns the opponent's remembered choice
    // to its choice list. The first attacker's stun therefore blocks the second fighter's start
    // effects too. Processing of this fighter's own effects continues.
    if(findEffectOn("STUNUPGRADE", att) != null) {
      Artifact stun = findEffectOn("STUNUPGRADE", att);
      log.addEntry(stun.name, "STUNUPGRADE", "0", att.getName(), opponentOf(att).getName(), stun.getUses(), stun.isFresh());
      stunnedFighters.put(opponentOf(att).getName(), "1");
      Artifact newEff = (Artifact)pendingUpgrades.get(opponentOf(att).getName());
      if(newEff != null) {
        ((Vector)activeEffects.get(opponentOf(att).getName())).addElement(newEff);
        removePendingEffect(opponentOf(att).getName(), newEff.name);
      }
    } else
    if(findEffectOn("STUNUPGRADESELF", att) != null) {
      // STUNUPGRADESELF stuns this fighter, returns its own choice, and skips the rest of its
      // start effects.
      Artifact stun = findEffectOn("STUNUPGRADESELF", att);
      log.addEntry(stun.name, "STUNUPGRADE", "0", att.getName(), att.getName(), stun.getUses(), stun.isFresh());
      stunnedFighters.put(att.getName(), "1");
      Artifact newEff = (Artifact)pendingUpgrades.get(att.getName());
      if(newEff != null) {
        ((Vector)activeEffects.get(att.getName())).addElement(newEff);
        removePendingEffect(att.getName(), newEff.name);
      }
      return;
    }
    Vector effs = (Vector)pendingEffects.get(att.getName());
    Vector effsCopy = copyVector(effs);
    for(Enumeration ea = effsCopy.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      for(Enumeration vars = a.properties.keys(); vars.hasMoreElements();) {
        String var = (String)vars.nextElement();
        int val = Integer.parseInt((String)a.properties.get(var));
        // For heal resistance a negative value means more healing and is logged as positive. For
        // poison resistance the sign is read the normal way.
        if(var.equals("RESISTHEAL"))
          log.insertEntryFirst(a.name, val < 0 ? "POSITIVE_EFFECT" : "NEGATIVE_EFFECT", String.valueOf(val), att.getName(), att.getName(), a.getUses(), a.isFresh());
        else
        if(var.equals("RESISTOPPHEAL"))
          log.insertEntryFirst(a.name, val < 0 ? "POSITIVE_EFFECT" : "NEGATIVE_EFFECT", String.valueOf(val), att.getName(), opponentOf(att).getName(), a.getUses(), a.isFresh());
        else
        if(var.equals("RESISTPOISON"))
          log.insertEntryFirst(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", String.valueOf(val), att.getName(), att.getName(), a.getUses(), a.isFresh());
        else
        if(var.equals("RESISTOPPPOISON"))
          log.insertEntryFirst(a.name, val < 0 ? "NEGATIVE_EFFECT" : "POSITIVE_EFFECT", String.valueOf(val), att.getName(), opponentOf(att).getName(), a.getUses(), a.isFresh());
        else
        if(var.equals("HEAL")) {
          // Healing uses the RESISTHEAL and RESISTOPPHEAL sums through `resistedAmount`.
          int heal = resistedAmount(var, val, att);
          att.heal(heal);
          log.addEntry(a.name, "HEAL", String.valueOf(heal), att.getName(), att.getName(), a.getUses(), a.isFresh());
        } else
        if(var.equals("DEALDMG"))
          applyDamage(opponentOf(att), false, a.name, "CAUSE_DMG", val, false, "REFLECTDMG", "SHIELD", a);
        else
        if(var.equals("DEALDMGPSI"))
          applyDamage(opponentOf(att), false, a.name, "CAUSE_PSIDMG", val, false, "REFLECTDMGPSI", "SHIELDPSI", a);
        else
        if(var.equals("OVERLOADPSI") || var.equals("OVERLOADPSINEG")) {
          // Each fighter whose effective psi (base, plus own PSI, plus the other's PSIOPP) is
          // above the threshold takes the excess as psi damage. The NEG form instead takes the
          // shortfall when below it. Example: psi 12 + 3 - 10 = 5 deals 5.
          int over = Integer.parseInt((String)a.properties.get(var));
          int selfpsi = sumEffectValue("PSI", att) + sumEffectValue("PSIOPP", opponentOf(att));
          int psi = att.getPsi() + selfpsi - over;
          if(var.endsWith("NEG") && psi < 0 || !var.endsWith("NEG") && psi > 0) {
            int dmg = Math.abs(psi);
            applyDamage(att, true, a.name, "CAUSE_PSIDMG", dmg, false, "REFLECTDMGPSI", "SHIELDPSI", a);
          }
          int opppsi = sumEffectValue("PSI", opponentOf(att)) + sumEffectValue("PSIOPP", att);
          int psiOpp = opponentOf(att).getPsi() + opppsi - over;
          if(var.endsWith("NEG") && psiOpp < 0 || !var.endsWith("NEG") && psiOpp > 0) {
            int oppdmg = Math.abs(psiOpp);
            applyDamage(opponentOf(att), false, a.name, "CAUSE_PSIDMG", oppdmg, false, "REFLECTDMGPSI", "SHIELDPSI", a);
          }
        } else
        if(var.equals("REMOVEGROUP")) {
          // Removes every in-force effect of this fighter whose GROUP equals the value, which can
          // include the removing effect itself.
          int groupRemove = Integer.parseInt((String)a.properties.get("REMOVEGROUP"));
          Vector effs2 = (Vector)pendingEffects.get(att.getName());
          Vector effsCopy2 = copyVector(effs2);
          for(Enumeration enum2 = effsCopy2.elements(); enum2.hasMoreElements();) {
            Artifact a2 = null;
            a2 = (Artifact)enum2.nextElement();
            if(a2.properties.get("GROUP") != null) {
              int gr = Integer.parseInt((String)a2.properties.get("GROUP"));
              if(gr == groupRemove)
                effs.removeElement(a2);
            }
          }

        }
      }

    }

  }

  /**
   * Matches by identity. Any object other than `firstFighter` yields `firstFighter`.
   */
  private Monster2 opponentOf(Monster2 fighter) {
    if(fighter == firstFighter)
      return secondFighter;
    else
      return firstFighter;
  }

  public final boolean hasFirstWon() {
    return firstFighterWon;
  }

  /**
   * Returns an independent log built from the serialized bytes of the current one.
   */
  public final NamedList copyLog() {
    return new NamedList(log.serialize());
  }

  /**
   * The name must be one of the two fighters, since a missing table entry leaves `effects` null.
   * The first match by effect name wins.
   */
  public final Artifact findActiveEffect(String fighter, String effName) {
    Vector effects = (Vector)activeEffects.get(fighter);
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      if(a.name.equals(effName))
        return a;
    }

    return null;
  }

  private Artifact findPendingEffect(String fighter, String effName) {
    Vector effects = (Vector)pendingEffects.get(fighter);
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      if(a.name.equals(effName))
        return a;
    }

    return null;
  }

  /**
   * Removes only the first choice with that name. An unknown name changes nothing.
   */
  private void removeActiveEffect(String fighter, String effName) {
    Artifact a = findActiveEffect(fighter, effName);
    if(a != null) {
      Vector effects = (Vector)activeEffects.get(fighter);
      effects.removeElement(a);
    }
  }

  /**
   * Removes only the first in-force effect with that name. An unknown name changes nothing.
   */
  private void removePendingEffect(String fighter, String effName) {
    Artifact a = findPendingEffect(fighter, effName);
    if(a != null) {
      Vector effects = (Vector)pendingEffects.get(fighter);
      effects.removeElement(a);
    }
  }

  /**
   * Lists the fighter's choices that may be offered now, based on health thresholds and IFGROUP
   * rules.
   */
  public final Vector activeEffectsFor(String fighter) {
    Vector rc = new Vector();
    Vector effects = (Vector)activeEffects.get(fighter);
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      boolean offered = true;
      // Always tests `secondFighter`, whatever fighter is asked. Example: max 80 at 25 percent
      // means health above 20 hides the effect.
      if(a.properties.get("MAXHEALTHOPP") != null) {
        int percent = Integer.parseInt((String)a.properties.get("MAXHEALTHOPP"));
        if(secondFighter.getHealth() > (secondFighter.getMaxHealth() * percent) / 100)
          offered = false;
      }
      // Always tests `firstFighter`'s health against its own max.
      if(a.properties.get("MAXHEALTH") != null) {
        int percent = Integer.parseInt((String)a.properties.get("MAXHEALTH"));
        if(firstFighter.getHealth() > (firstFighter.getMaxHealth() * percent) / 100)
          offered = false;
      }
      // IFGROUP effects are offered only while a pending effect of that group is not fresh.
      if(a.properties.get("IFGROUP") != null) {
        // This resets `offered`, so IFGROUP alone decides, overriding the health tests above.
        offered = false;
        int gr = Integer.parseInt((String)a.properties.get("IFGROUP"));
        Vector avail = (Vector)pendingEffects.get(fighter);
        for(Enumeration e2 = avail.elements(); e2.hasMoreElements();) {
          Artifact a2 = null;
          a2 = (Artifact)e2.nextElement();
          if(a2.properties.get("GROUP") != null) {
            int agr = Integer.parseInt((String)a2.properties.get("GROUP"));
            if(agr == gr && !a2.isFresh())
              offered = true;
          }
        }

      }
      if(offered)
        rc.addElement(a);
    }

    return rc;
  }

  // Fighter roles are swapped relative to saveState.
  public final void loadState(byte data[]) {
    // Reads a log length and log bytes, two healths, the outcome and finished flags, then tagged
    // effect sections until the bytes run out.
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      // The length is rejected if negative or beyond the remaining bytes, before any array is
      // allocated.
      int logLen = dis.readInt();
      if(logLen < 0 || logLen > dis.available())
        throw new IOException("Invalid log length: " + logLen);
      byte tmpData[] = new byte[logLen];
      dis.readFully(tmpData);
      log = new NamedList(tmpData);
      secondFighter.setCurrentHealth(dis.readInt());
      firstFighter.setCurrentHealth(dis.readInt());
      // The saved flag is seen from the other side, so it is negated.
      firstFighterWon = !dis.readBoolean();
      finished = dis.readBoolean();
      ((Vector)pendingEffects.get(firstFighter.getName())).removeAllElements();
      ((Vector)activeEffects.get(firstFighter.getName())).removeAllElements();
      ((Vector)pendingEffects.get(secondFighter.getName())).removeAllElements();
      ((Vector)activeEffects.get(secondFighter.getName())).removeAllElements();
      // The lists were emptied just before, because `writeEffects` omits empty lists and an absent
      // section must mean no effects.
      while(dis.available() > 0)  {
        String fp = dis.readUTF();
        int count = dis.readInt();
        // AU and PP fill the second fighter, AO and PO the first, mirroring the save tags.
        if(fp.equals("AU"))
          readEffects(dis, (Vector)activeEffects.get(secondFighter.getName()), count);
        else
        if(fp.equals("AO"))
          readEffects(dis, (Vector)activeEffects.get(firstFighter.getName()), count);
        else
        if(fp.equals("PP"))
          readEffects(dis, (Vector)pendingEffects.get(secondFighter.getName()), count);
        else
        if(fp.equals("PO"))
          readEffects(dis, (Vector)pendingEffects.get(firstFighter.getName()), count);
      }
      dis.close();
      bais.close();
    }
    catch(IOException x) {
      // Fields already read before a failure, such as log or health, stay changed.
      System.out.println("Could not deserialize Fight Engine Update data!");
      x.printStackTrace();
    }
  }

  /**
   * Reads `count` length-prefixed effects and appends each to `out`. The append happens in the
   * loop's update step after each read.
   */
  private static void readEffects(DataInputStream dis, Vector out, int count) throws IOException {
    byte effectData[] = null;
    for(; count-- > 0; out.addElement(new Artifact(effectData))) {
      int len = dis.readInt();
      if(len < 0 || len > dis.available())
        throw new IOException("Invalid effect length: " + len);
      effectData = new byte[len];
      dis.readFully(effectData);
    }

  }

  /**
   * Writes the same layout that `loadState` reads. The first fighter's health and lists come first
   * and are tagged AU and PP. It returns null if writing fails.
   */
  public final byte[] saveState() {
    byte rc[] = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      byte data[] = log.serialize();
      dos.writeInt(data.length);
      dos.write(data);
      dos.writeInt(firstFighter.getHealth());
      dos.writeInt(secondFighter.getHealth());
      dos.writeBoolean(firstFighterWon);
      dos.writeBoolean(finished);
      writeEffects(dos, (Vector)activeEffects.get(firstFighter.getName()), "AU");
      writeEffects(dos, (Vector)activeEffects.get(secondFighter.getName()), "AO");
      writeEffects(dos, (Vector)pendingEffects.get(firstFighter.getName()), "PP");
      writeEffects(dos, (Vector)pendingEffects.get(secondFighter.getName()), "PO");
      rc = baos.toByteArray();
      baos.close();
      dos.close();
    }
    catch(IOException x) {
      System.out.println("Could not serialize Fightengine Update data!");
      x.printStackTrace();
    }
    return rc;
  }

  /**
   * Writes nothing for an empty list, otherwise a tag, the count, then each effect as length plus
   * bytes.
   */
  private static void writeEffects(DataOutputStream dos, Vector eff, String name) throws IOException {
    if(eff.isEmpty())
      return;
    dos.writeUTF(name);
    dos.writeInt(eff.size());
    for(Enumeration ee = eff.elements(); ee.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ee.nextElement();
      dos.writeInt(a.toBytes(2).length);
      dos.write(a.toBytes(2));
    }

  }

  /**
   * Adds up the values of one exact key over the fighter's in-force effects. With none it returns
   * 0.
   */
  private int sumEffectValue(String effName, Monster2 mon) {
    int sum = 0;
    Vector effects = (Vector)pendingEffects.get(mon.getName());
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      Enumeration pairs = a.properties.keys();
      do {
        if(!pairs.hasMoreElements())
          break;
        String key = (String)pairs.nextElement();
        if(key.equals(effName)) {
          int val = Integer.parseInt((String)a.properties.get(effName));
          sum += val;
        }
      } while(true);
    }

    return sum;
  }

  /**
   * Returns the first in-force effect that has the exact key, or null.
   */
  private Artifact findEffectOn(String effName, Monster2 att) {
    Vector effects = (Vector)pendingEffects.get(att.getName());
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      Enumeration pairs = a.properties.keys();
      while(pairs.hasMoreElements())  {
        String key = (String)pairs.nextElement();
        if(key.equals(effName))
          return a;
      }
    }

    return null;
  }

  /**
   * An effect is added once per matching key, so an effect with two keys carrying the prefix
   * appears twice.
   */
  private Vector effectsWithPrefix(String prefix, Monster2 mon) {
    Vector rc = new Vector();
    Vector effects = (Vector)pendingEffects.get(mon.getName());
    for(Enumeration ea = effects.elements(); ea.hasMoreElements();) {
      Artifact a = null;
      a = (Artifact)ea.nextElement();
      Enumeration pairs = a.properties.keys();
      while(pairs.hasMoreElements())  {
        String key = (String)pairs.nextElement();
        if(key.startsWith(prefix))
          rc.addElement(a);
      }
    }

    return rc;
  }

  /**
   * Working copies of the monsters made in the constructor. Damage, healing and weapon mutation
   * change these objects.
   */
  public Monster2 secondFighter;
  public Monster2 firstFighter;
  /**
   * Fighter name to Vector of choosable effects.
   */
  public Hashtable activeEffects;
  /**
   * Fighter name to Vector of effects in force.
   */
  public Hashtable pendingEffects;
  private boolean firstFighterWon = false;
  /**
   * Counts the rounds played while the fight was unfinished.
   */
  public int round = 0;
  private Random random;
  private String firstAttackerName;
  /**
   * Damage of the most recent hit, shared between the hit loop and the DMGBYHIT check.
   */
  private int damage;
  private NamedList log;
  public boolean finished;
  /**
   * Fighter name to "1" for fighters stunned this round, rebuilt by each `fight` call.
   */
  private Hashtable stunnedFighters;
  /**
   * Fighter name to the last choice put into force, used by stun upgrades to return it.
   */
  private Hashtable pendingUpgrades;
  /**
   * Fighter name to Vector of effects queued during a round and added to the in-force list at its
   * end.
   */
  private Hashtable newEffects;

}
