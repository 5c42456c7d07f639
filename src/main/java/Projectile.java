/**
 * Straight-moving shot that can hit the hero once. Each update moves it 10 pixels in its facing
 * direction and marks it dead once it passes the visible screen edge. While it is active, an
 * overlap with the hero deals 20 damage and switches the hero to the hit state. A lethal hit
 * switches the hero instead to the defeated state, with a knock-back. Clearing active after the
 * first hit keeps one projectile from damaging twice.
 */
public class Projectile extends Sprite {
  boolean active = true;
  boolean alive = true;

  public Projectile(GameScreen2 world, int x, int y, int z, boolean right, int type) {
    super(world, x, y, z);
    this.world = world;
    flipped = right;
    // The projectile's kind is kept in action, while type is set to -999 instead.
    action = type;
    this.type = -999;
  }

  void update() {
    if (flipped) {
      x += 10;
      if (x > world.scrollX + GameScreen.screenWidth)
        alive = false;
    } else {
      x -= 10;
      if (x < world.scrollX)
        alive = false;
    }
    if (!alive || world.hero.hp <= 0)
      return;
    if (active) {
      // The hero's box uses viewCenterY rather than hero.y as its vertical position, and a hero in
      // state 15 is not hit.
      if (!GameScreen2.rectsOverlap(x - 5, y - 5, 28, 6,
                                  world.hero.x - 5, world.viewCenterY - 5, 30, 20))
        return;
      if (world.hero.state == 15)
        return;
      active = false;
      world.hero.state = 3;
      world.hero.lastState = 2;
      if (world.hero.type == 0)
        world.hero.setFrame(2, world.getManSprite(world.hero));
      else
        world.hero.action = 3;
      // A hero at 30 hp drops to 10. A further hit drives hp below zero, which is clamped to 0
      // just below.
      world.hero.hp -= 20;
      world.hitsTaken++;
      if (world.hero.hp <= 0) {
        world.hero.hp = 0;
        world.hero.state = 8;
        if (world.hero.type == 0)
          world.hero.action = 3;
        else
          world.hero.action = 4;
        world.hero.setTimer(3);
        world.hero.frame = 3;
      }
      if (world.hero.state != 8)
        return;
      // knock the defeated hero back, less on each later frame; undo the step if it is blocked
      world.hero.spriteKind = world.hero.flipped ? 2 : 3;
      if (world.hero.flipped) {
        // A blocked step is undone with one extra pixel: facing right from x 100, the hero moves
        // to 95, and if probeMove returns 1 it ends at 101.
        if (world.hero.frame == 3) {
          world.hero.x -= 5;
          if (world.probeMove(world.hero.spriteKind, 5, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x += 6;
        }
        if (world.hero.frame == 4) {
          world.hero.x -= 4;
          if (world.probeMove(world.hero.spriteKind, 4, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x += 5;
        }
        if (world.hero.frame == 5) {
          world.hero.x -= 3;
          if (world.probeMove(world.hero.spriteKind, 3, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x += 4;
        }
        if (world.hero.frame == 6) {
          world.hero.x -= 2;
          if (world.probeMove(world.hero.spriteKind, 2, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x += 3;
        }
      } else {
        if (world.hero.frame == 3) {
          world.hero.x += 5;
          if (world.probeMove(world.hero.spriteKind, 5, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x -= 6;
        }
        if (world.hero.frame == 4) {
          world.hero.x += 4;
          if (world.probeMove(world.hero.spriteKind, 4, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x -= 5;
        }
        if (world.hero.frame == 5) {
          world.hero.x += 3;
          if (world.probeMove(world.hero.spriteKind, 3, world.hero.x, world.hero.y, world.hero) == 1)
            world.hero.x -= 4;
        }
        if (world.hero.frame == 6) {
          world.hero.x += 2;
          if (world.probeMove(world.hero.spriteKind, 2, world.hero.x, world.hero.y, world.hero) == 1) {
            world.hero.x -= 3;
          }
        }
      }
    }
  }
}
