/**
 * Runs a bowling simulation in 16.16 fixed point, where one class plays every role and kind picks
 * the behaviour: the type-4 constructor builds a world that owns a ball, ten pins, two box beds
 * and three planes. A caller racks pins with advance, launches the ball with addImpulse, steps
 * with simulate and reads fallen pins with buildMask. Each simulate pass integrates bodies and
 * gathers contacts into the world's pool. On overlap it halves the step and rolls every body back
 * to its stored snapshot; otherwise it resolves contacts with impulses. The world's scratch nodes
 * and Player2's static vector pool are shared across these methods.
 */
public final class Actor {

    /**
     * The world uses this as the slope of the ball's depth-based friction. A pin adds it to the
     * vertical velocity when an armed impulse's depth falls below bias.
     */
    public int baseScale;
    /**
     * On the world, the ball friction chosen each step by depth. On a pin, the distance along its
     * axis at which readPose reports its point.
     */
    public int timer;
    public SceneNode offset;
    /**
     * World: the amount adjustStep moves tick by, halved on each retry. Body: the pose x saved by
     * storeState.
     */
    public int speed;
    public SceneNode shape;
    /**
     * Every switch reads this: the constructors use 2 for the ball, 3 for boxes, 4 for the world,
     * 5 for pins and 8 for planes, and the body switches also accept 6 and 7.
     */
    public byte kind;
    public SceneNode force;
    /**
     * Restitution for a non-ball body against the pit (material 32). The neighbouring bounce
     * fields cover the other material pairs.
     */
    public int pitBounce;
    public Actor leftWall;
    /**
     * Friction for contacts between the ball and a pin.
     */
    public int boost;
    public SceneNode lastPos;
    /**
     * A body's inverse mass, the 16.16 reciprocal set by initMotion. On the world, the ball
     * friction once its depth passes config.count.
     */
    public int mass;
    /**
     * World: the closing-speed tolerance passed to isTouching. Plane: the distance at which
     * checkPlane counts the centre as crossed, zero here. Body: saved velocity z.
     */
    public int heading;
    public SceneNode torque;
    /**
     * A pin latches this once another shape touches its bounds box, and from then that pair is
     * tested every step. The world sets it when the ball reaches the gutter.
     */
    public boolean done;
    public SceneNode tempPoint;
    public int wallBounce;
    /**
     * World: the largest step size, lowered to rest after a pin is hit. Plane: the normal's x.
     * Body: saved pose z.
     */
    public int turnRate;
    /**
     * Restitution for pin on pin, also the fallback for materials the table does not list.
     */
    public int pinBounce;
    public SceneNode tempVec;
    public SceneNode velocity;
    public SceneNode spin;
    public SceneNode offsetVec;
    /**
     * Largest step size once hitFlag is set.
     */
    public int rest;
    /**
     * Scratch contact written by checkBox and checkPlane: counter or status holds the distance,
     * node the normal, and pointA and pointC the two contact points.
     */
    public Player2 probe;
    public Actor pit;
    public Actor ball;
    public Player2 body;
    public SceneNode frameTransposed;
    public Actor laneBed;
    public Actor rightWall;
    /**
     * World: the smallest step size. Plane: the normal's z. Body: saved spin y.
     */
    public int halfSpan;
    /**
     * World: factor by which cap grows after a step taken without rollback. Body: the restitution
     * getScale returns, zero from initMotion.
     */
    public int gravityScale;
    /**
     * World: capacity of pool. Body: saved spin x.
     */
    public int poolSize;
    public SceneNode position;
    public Player2 physBody;
    /**
     * World: friction for a tilted pin on the lane and for pin on gutter. Pin: sideways size of a
     * deflected impulse.
     */
    public int kickA;
    public Player2 config;
    /**
     * World: the starting step size that resetState restores. Body: saved spin z.
     */
    public int rate;
    public Actor gutterBed;
    /**
     * Friction for a pin against a wall.
     */
    public int tilt;
    /**
     * Friction for a pin on the lane while it stands near upright.
     */
    public int tiltMax;
    public SceneNode frame;
    /**
     * Plane axis, 0 for x, 1 for y, 2 for z, along which checkPlane measures the centre's offset.
     */
    public byte axis;
    public SceneNode pivot;
    /**
     * Set by any contact that involves a pin; until then pins are neither integrated nor collided.
     */
    public boolean hitFlag;
    /**
     * Ball friction before its depth reaches config.stepTime, and friction for the ball on the
     * gutter.
     */
    public int depth;
    /**
     * Contact records filled by pushEvent; during a step state counts the entries in use.
     */
    public SceneNode[] pool;
    /**
     * Body: inverse inertia. World: restitution for a non-ball body on the lane or gutter.
     */
    public int widthA;
    public int ballFloorBounce;
    public SceneNode axisA;
    public SceneNode axisB;
    /**
     * World: milliseconds of budget per unit of simulate's factor. Plane: offset along axis. Body:
     * saved pose y.
     */
    public int baseY;
    /**
     * Body: the rest energy threshold from initBody. World: friction for the ball against the pit.
     */
    public int damping;
    /**
     * World: factor by which cap shrinks after a rolled-back step. Body: saved velocity y.
     */
    public int ceiling;
    /**
     * World: the number of contacts in pool this step. Other actors: material bits, 1 ball, 2
     * lane, 4 gutter, 8 wall, 16 pin, 32 pit, read by the restitution and friction tables.
     */
    public short state;
    public int cap;
    public int ballWallBounce;
    /**
     * World: fallback friction for pin pairs. Pin: the lower bound on impulse depth for the
     * deflection in applyForce.
     */
    public int bias;
    /**
     * Spin axis for a launch with side below config.spin; pushB, mirrored in x, serves the rest.
     */
    public SceneNode pushA;
    public int ballPitBounce;
    public SceneNode orient;
    public SceneNode tmp;
    /**
     * World: ends the simulate loop. Body: the awake flag saved by storeState.
     */
    public boolean settled;
    /**
     * World: true while a step is retried after rollback. Body: awake. Plane: picks which side of
     * baseY counts as crossed.
     */
    public boolean active;
    /**
     * World: length of the current step. Body: saved velocity x.
     */
    public int tick;
    public SceneNode pose;
    public SceneNode pushB;
    /**
     * True when the ball reached the gutter before any pin contact.
     */
    public boolean inGutter;
    /**
     * The ten pins; bit i of buildMask's result and of advance's mask refers to parts[i].
     */
    public Actor[] parts;
    public int ballPinBounce;
    public SceneNode pushDir;
    /**
     * World: an overlap happened this step, forcing a rollback. Pin: arms a one-shot deflection of
     * its next impulse, set through advance.
     */
    public boolean hitWall;
    /**
     * World: friction for the ball against a wall. Pin: the highest pose y at which computeForces
     * may right it.
     */
    public int threshold;
    /**
     * World: simulated time since resetState. Body: drag for getDrag, zero from initMotion.
     */
    public int elapsed;
    /**
     * Friction for a pin against the pit.
     */
    public int extraFlow;

    /**
     * For a pin, pivot is the head sphere. Its centre is recomputed from pose and axis only while
     * its cache flag is clear. simulate compares the y of this centre with config.slideFactor to
     * tell standing pins from lying ones.
     */
    private SceneNode getAnchor() {
        if (!pivot.dirty) {
            pivot.computeDelta(pose, position);
        }
        return pivot.offset;
    }

    /**
     * Callers pass the world's velocity, lastPos, position and offsetVec, which receive this
     * body's pose, orientation, velocity and spin in that order. Static kinds report zeros and a
     * default orientation, so boxes and planes act as fixed in contact math.
     */
    private void applyState(SceneNode poseOut, SceneNode orientOut, SceneNode velocityOut, SceneNode spinOut) {
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            poseOut.positionX = pose.positionX;
            poseOut.positionY = pose.positionY;
            poseOut.depth = pose.depth;
            velocityOut.positionX = velocity.positionX;
            velocityOut.positionY = velocity.positionY;
            velocityOut.depth = velocity.depth;
            spinOut.positionX = spin.positionX;
            spinOut.positionY = spin.positionY;
            spinOut.depth = spin.depth;
            orientOut.assign(orient);
            break;
        default:
            poseOut.positionX = 0;
            poseOut.positionY = 0;
            poseOut.depth = 0;
            velocityOut.positionX = 0;
            velocityOut.positionY = 0;
            velocityOut.depth = 0;
            spinOut.positionX = 0;
            spinOut.positionY = 0;
            spinOut.depth = 0;
            orientOut.setDefaults();
            break;
        }
    }

    // Box obstacle
    private Actor(SceneNode min, SceneNode max, byte state, int type) {
        // Box actors keep their bounds in physBody, with node as the upper corner and pointA as
        // the lower, as checkBox reads them, and their material bits in state.
        kind = (byte) type;
        physBody = new Player2(min, max, 46);
        this.state = state;
    }

    /**
     * Tests one node of a sphere tree against a box obstacle and reports hits through pushEvent.
     * node.offset is the centre, node.depth the radius and node.positionX a wider reach used by
     * the early reject. readIndex bounds the squared distance for a near hit and boundsSq marks an
     * overlap. It returns false only after an overlap, which stops every later test in the step.
     */
    private boolean checkBox(SceneNode node, Actor mover, Actor obstacle) {
        boolean ok = true;
        boolean near = false;
        int childCount = node.childCount;
        // Quick reject: the sphere's lowest reach must be at or below the box top plus
        // config.counter, or nothing of it can touch the box.
        if (node.offset.positionY - node.positionX <= obstacle.physBody.node.positionY + config.counter) {
            Player2 box = obstacle.physBody;
            Player2 contact = this.probe;
            SceneNode upper = box.node;
            SceneNode lower = box.pointA;
            SceneNode center = node.offset;
            int posX = center.positionX;
            int posY = center.positionY;
            int posZ = center.depth;
            int dx = config.spin;
            int dy = config.spin;
            int dz = config.spin;
            int distSq = config.spin;
            // Each axis is clamped to the box [pointA, node]. The distance is counted only on
            // the axes where the centre lies outside, which gives the squared distance to the
            // closest point of the box.
            if (posX > upper.positionX) {
                dx = posX - upper.positionX;
                distSq += (int) ((long) dx * dx >> 16);
            } else if (posX < lower.positionX) {
                dx = posX - lower.positionX;
                distSq += (int) ((long) dx * dx >> 16);
            }
            if (posY > upper.positionY) {
                dy = posY - upper.positionY;
                distSq += (int) ((long) dy * dy >> 16);
            } else if (posY < lower.positionY) {
                dy = posY - lower.positionY;
                distSq += (int) ((long) dy * dy >> 16);
            }
            if (posZ > upper.depth) {
                dz = posZ - upper.depth;
                distSq += (int) ((long) dz * dz >> 16);
            } else if (posZ < lower.depth) {
                dz = posZ - lower.depth;
                distSq += (int) ((long) dz * dz >> 16);
            }
            if (distSq <= node.readIndex) {
                contact.counter = distSq;
                // Normal and points are built only for leaves. Group nodes just recurse into their
                // children, which use the same probe scratch.
                if (node.childCount == 0 && distSq > node.boundsSq) {
                    int div = (int) (4611686018427387904L
                            / Player2.sqrt(16, distSq) >> 30);
                    // The normal is minus the offset over its length, pointing from the sphere
                    // centre toward the box; pointA is the sphere's surface point in that
                    // direction.
                    int nx = -(int) ((long) dx * div >> 16);
                    int ny = -(int) ((long) dy * div >> 16);
                    int nz = -(int) ((long) dz * div >> 16);
                    contact.node.positionX = nx;
                    contact.node.positionY = ny;
                    contact.node.depth = nz;
                    int radius = node.depth;
                    SceneNode pos = contact.pointA;
                    pos.positionX = (int) ((long) nx * radius >> 16) + posX;
                    pos.positionY = (int) ((long) ny * radius >> 16) + posY;
                    pos.depth = (int) ((long) nz * radius >> 16) + posZ;
                    SceneNode hitNode = contact.pointC;
                    hitNode.positionX = posX - nx;
                    hitNode.positionY = posY - ny;
                    hitNode.depth = posZ - nz;
                }
                near = true;
            }
        }
        // A leaf turns a near result into an event: a distance within boundsSq is an overlap,
        // anything farther is a contact.
        if (childCount == 0) {
            if (near) {
                if (probe.counter <= node.boundsSq) {
                    ok = pushEvent((byte) 2, mover, obstacle, probe.pointA, probe.pointC, probe.node);
                } else {
                    // the ball reached the gutter
                    if (mover.state == 1 && obstacle.state == 4) {
                        // inGutter records only gutter throws that came before any pin contact;
                        // done is set either way.
                        if (!hitFlag) {
                            inGutter = true;
                        }
                        done = true;
                    }
                    if (!pushEvent((byte) 1, mover, obstacle, probe.pointA, probe.pointC, probe.node)) {
                        ok = false;
                    }
                }
            }
        } else if (near) {
            // Children are tested only when the group is near, each centre brought up to date
            // first. The loop stops at the first overlap.
            for (int i = 0; i < childCount; i++) {
                SceneNode child = node.childArray[i];
                if (!child.dirty) {
                    child.computeDelta(mover.pose, mover.position);
                }
                if (!(ok = checkBox(child, mover, obstacle))) {
                    break;
                }
            }
        }
        return ok;
    }

    /**
     * Tests two sphere-tree nodes against each other and reports a leaf pair through pushEvent.
     * depth is each sphere's radius and positionX its reach: centres within the radius sum
     * overlap, and centres within the reach sum make a contact. With A a leaf, B's children are
     * tested with the roles swapped, so actor order in a contact can run either way. Returns false
     * after an overlap.
     */
    private boolean resolvePair(SceneNode nodeA, Actor actorA, SceneNode nodeB,
            Actor actorB) {
        boolean ok = true;
        if (!nodeA.dirty) {
            nodeA.computeDelta(actorA.pose, actorA.position);
        }
        if (!nodeB.dirty) {
            nodeB.computeDelta(actorB.pose, actorB.position);
        }
        SceneNode centerA = nodeA.offset;
        SceneNode centerB = nodeB.offset;
        int radius1 = nodeA.depth;
        int radius2 = nodeB.depth;
        int radiusSum = radius1 + radius2;
        int childCount1 = nodeA.childCount;
        int childCount2 = nodeB.childCount;
        // Offsets run from A to B, so the normal points from actorA toward actorB, the same
        // convention checkBox and checkPlane follow.
        int dx = centerB.positionX - centerA.positionX;
        int dy = centerB.positionY - centerA.positionY;
        int dz = centerB.depth - centerA.depth;
        int distSq = (int) ((long) dx * (long) dx >> 16)
                + (int) ((long) dy * (long) dy >> 16)
                + (int) ((long) dz * (long) dz >> 16);
        if (childCount1 == 0 && childCount2 == 0) {
            if (distSq <= (int) ((long) radiusSum * (long) radiusSum >> 16)) {
                // On overlap tempVec, tempPoint and pushDir still hold older values; pushEvent
                // does not read them for event 2.
                ok = pushEvent((byte) 2, actorA, actorB, tempVec, tempPoint,
                        pushDir);
            } else {
                int sumSize = nodeA.positionX + nodeB.positionX;
                if (distSq < (int) ((long) sumSize * (long) sumSize >> 16)) {
                    int div = (int) (4611686018427387904L
                            / Player2.sqrt(16, distSq) >> 30);
                    int nx = (int) ((long) dx * (long) div >> 16);
                    int ny = (int) ((long) dy * (long) div >> 16);
                    int nz = (int) ((long) dz * (long) div >> 16);
                    // tempVec is A's surface point toward B and tempPoint is B's surface point
                    // toward A. Example: centres 2.0 apart on x with radii 0.5 give points 0.5 and
                    // 1.5 from A's centre.
                    tempVec.positionX = (int) ((long) nx * (long) radius1 >> 16)
                            + centerA.positionX;
                    tempVec.positionY = (int) ((long) ny * (long) radius1 >> 16)
                            + centerA.positionY;
                    tempVec.depth = (int) ((long) nz * (long) radius1 >> 16)
                            + centerA.depth;
                    tempPoint.positionX = centerB.positionX
                            - (int) ((long) nx * (long) radius2 >> 16);
                    tempPoint.positionY = centerB.positionY
                            - (int) ((long) ny * (long) radius2 >> 16);
                    tempPoint.depth = centerB.depth
                            - (int) ((long) nz * (long) radius2 >> 16);
                    pushDir.positionX = nx;
                    pushDir.positionY = ny;
                    pushDir.depth = nz;
                    ok = pushEvent((byte) 1, actorA, actorB, tempVec, tempPoint,
                            pushDir);
                }
            }
        } else if (distSq < (int) ((long) radiusSum * (long) radiusSum
                >> 16)) {
            if (childCount1 == 0) {
                for (int i = 0; i < childCount2
                        && (ok = resolvePair(nodeB.childArray[i], actorB,
                                nodeA, actorA)); i++) {
                }
            } else {
                for (int i = 0; i < childCount1
                        && (ok = resolvePair(nodeA.childArray[i], actorA, nodeB,
                                actorB)); i++) {
                }
            }
        }
        return ok;
    }

    /**
     * Tests a sphere-tree node against an axis-aligned plane. distance is the centre's signed
     * offset from baseY along the plane's axis, and onPlane is the centre projected onto the
     * plane. A centre on the far side, judged by heading and the plane's active flag, counts as
     * overlap. Otherwise the absolute distance is compared with the node's reach for a contact and
     * with its radius for an overlap.
     */
    private boolean checkPlane(SceneNode node, Actor mover, Actor plane) {
        boolean ok = true;
        Player2 contact = probe;
        SceneNode center = node.offset;
        SceneNode onPlane = contact.pointC;
        int distance = 0;
        switch (plane.axis) {
        case 0:
            distance = center.positionX - plane.baseY;
            onPlane.positionX = plane.baseY;
            onPlane.positionY = center.positionY;
            onPlane.depth = center.depth;
            break;

        case 1:
            distance = center.positionY - plane.baseY;
            onPlane.positionX = center.positionX;
            onPlane.positionY = plane.baseY;
            onPlane.depth = center.depth;
            break;

        case 2:
            distance = center.depth - plane.baseY;
            onPlane.positionX = center.positionX;
            onPlane.positionY = center.positionY;
            onPlane.depth = plane.baseY;
            break;

        default:
            break;
        }

        boolean near = false;
        // Example: the right wall is unflipped, so active is true and heading is zero, and a
        // centre with x at 83886 or beyond counts as crossed. The flipped left wall is crossed
        // when x is at -14811 or below.
        if (distance >= plane.heading && plane.active || distance <= plane.heading && !plane.active) {
            contact.status = plane.heading;
            near = true;
        } else {
            if (distance < 0) {
                distance = -distance;
            }
            contact.status = distance;
            // The normal is the plane's own, pointing from the lane side toward the plane, and
            // pointA is the sphere's surface point along it.
            if (contact.status < node.positionX) {
                SceneNode normal = contact.node;
                normal.positionX = plane.turnRate;
                normal.positionY = plane.cap;
                normal.depth = plane.halfSpan;
                int radius = node.depth;
                SceneNode hitNode = contact.pointA;
                hitNode.positionX = (int) ((long) plane.turnRate * (long) radius >> 16)
                        + center.positionX;
                hitNode.positionY = (int) ((long) plane.cap * (long) radius >> 16)
                        + center.positionY;
                hitNode.depth = (int) ((long) plane.halfSpan * (long) radius >> 16)
                        + center.depth;
                near = true;
            }
        }
        int childCount = node.childCount;
        if (childCount == 0) {
            if (near) {
                // After a crossing, status takes heading, which is zero for these planes, so a
                // crossed leaf reports an overlap.
                if (probe.status <= node.depth) {
                    ok = pushEvent((byte) 2, mover, plane, probe.pointA,
                            probe.pointC, probe.node);
                } else {
                    ok = pushEvent((byte) 1, mover, plane, probe.pointA,
                            probe.pointC, probe.node);
                }
            }
        } else if (near) {
            for (int j = 0; j < childCount; j++) {
                SceneNode child = node.childArray[j];
                if (!child.dirty) {
                    child.computeDelta(mover.pose, mover.position);
                }
                if (!(ok = checkPlane(child, mover, plane))) {
                    break;
                }
            }
        }
        return ok;
    }

    /**
     * Event 2 means overlap. It sets hitWall and returns false, so the caller stops testing and
     * simulate rolls back. Event 1 writes the contact into pool[state] and advances state; once
     * poolSize contacts are recorded, later ones in the step are dropped. Any other type just
     * continues.
     */
    private boolean pushEvent(byte eventType, Actor first, Actor second,
            SceneNode pointA, SceneNode pointB, SceneNode normal) {
        boolean proceed = false;
        if (eventType == 2) {
            hitWall = true;
        } else {
            if (eventType == 1 && state < poolSize) {
                SceneNode contact = pool[state];
                contact.attachment = first;
                contact.extraAttachment = second;
                contact.nodeY.assign(pointA);
                contact.nodeX.assign(pointB);
                contact.parentNode.assign(normal);
                // Clearing dirty makes isTouching compute this contact's closing speed on its
                // first check.
                contact.dirty = false;
                state++;
            }
            proceed = true;
        }
        return proceed;
    }

    /**
     * Boxes, planes and the world return zero, so they take no linear impulse.
     */
    private int getInverseMass() {
        int value = 0;
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            value = mass;
            break;
        }
        return value;
    }

    /**
     * Returns zero for static kinds as well, so they take no angular impulse.
     */
    private int getInverseInertia() {
        int value = 0;
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            value = widthA;
            break;
        }
        return value;
    }

    /**
     * Used only when the resolving world's kind is 1, where restitution is the larger getScale of
     * the pair. Non-body kinds return 1, the smallest raw 16.16 unit.
     */
    private int getScale() {
        int value = 1;
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            value = gravityScale;
            break;
        }
        return value;
    }

    private int getDrag() {
        int value = 1;
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            value = elapsed;
            break;
        }
        return value;
    }

    /**
     * Runs once per step before integration. A pin whose pose fell below ground is put to sleep
     * and parked by setActive; other actors only go to sleep.
     */
    private void refresh() {
        switch (kind) {
        case 5:
            if (active && isBelowGround()) {
                setAwake(false);
                setActive(false, false);
            }
            break;

        default:
            if (active && isBelowGround()) {
                setAwake(false);
            }
            break;
        }
    }

    private boolean isBelowGround() {
        return pose.positionY < config.baseIndex;
    }

    /**
     * Builds a ten-bit mask in which bit i is set when pin i is down. A pin is down when its depth
     * is below config.index, when it is below ground, or when its axis y is more than
     * config.status short of config.mark. Example: only pins 0 and 3 down gives 0b1001, which is
     * 9.
     */
    public final short buildMask() {
        short result = 0;
        for (short i = 0; i < 10; i++) {
            boolean down = parts[i].pose.depth < parts[i].config.index;
            down |= parts[i].isBelowGround();
            down |= parts[i].config.mark - parts[i].position.positionY
                    > parts[i].config.status;
            if (down) {
                result |= (short) (1 << i);
            }
        }
        return result;
    }

    /**
     * Starts a throw. resetState clears step control and the ball returns to its start. Each pin
     * for which Player2.isPinUp reports true is parked off the lane, and every other pin is reset
     * to its spot.
     */
    public final void advance(int seed, short mask) {
        resetState();
        ball.reset();
        // backRowSplit holds only when isPinUp is true for pins 0 to 5 and pins 6 to 9 match one
        // of three patterns. It is then stored as hitWall in each reset pin, arming the one-shot
        // deflection in applyForce.
        boolean backRowSplit = true;
        for (int i = 0; i < 6; i++) {
            if (!Player2.isPinUp(mask, i)) {
                backRowSplit = false;
                break;
            }
        }
        backRowSplit = backRowSplit && ((!Player2.isPinUp(mask, 6)
                && Player2.isPinUp(mask, 7)
                && Player2.isPinUp(mask, 8)
                && !Player2.isPinUp(mask, 9))
                || (!Player2.isPinUp(mask, 6)
                        && Player2.isPinUp(mask, 7)
                        && !Player2.isPinUp(mask, 8)
                        && Player2.isPinUp(mask, 9))
                || (Player2.isPinUp(mask, 6)
                        && !Player2.isPinUp(mask, 7)
                        && Player2.isPinUp(mask, 8)
                        && !Player2.isPinUp(mask, 9)));
        for (int i = 0; i < 10; i++) {
            parts[i].setActive(
                    !Player2.isPinUp(mask, i), backRowSplit);
        }
        // The ball's x comes from seed: a seed of 65536 puts it at 69075.
        ball.pose.positionX = (int) ((long) seed * 69075 >> 16);
        inGutter = false;
        done = false;
        hitFlag = false;
        // The friction value and the recorded frames also start afresh.
        timer = 0;
        body.clear();
    }

    /**
     * Returns widthA times the squared velocity plus mass times the squared spin; a sleeping body
     * returns config.spin. simulate compares this value with damping or config.sampleCount to
     * decide rest.
     */
    private int getPressure() {
        if (!active) {
            return config.spin;
        } else {
            return (int) ((long) widthA * (long) velocity.squaredLength(16) >> 16)
                    + (int) ((long) mass * (long) spin.squaredLength(16) >> 16);
        }
    }

    /**
     * Returns step control to its start: tick, speed, cap and turnRate all become rate, and the
     * contact count and flags are cleared.
     */
    private void resetState() {
        settled = false;
        hitWall = false;
        state = 0;
        active = false;
        turnRate = rate;
        cap = rate;
        tick = cap;
        speed = tick;
        elapsed = 0;
    }

    /**
     * Zeroes motion and orientation, then calls storeState so a rollback returns to this rest
     * state rather than an older one.
     */
    private void clearForces() {
        active = false;
        orient.setDefaults();
        pose.positionX = 0;
        pose.positionY = 0;
        pose.depth = 0;
        velocity.positionX = 0;
        velocity.positionY = 0;
        velocity.depth = 0;
        spin.positionX = 0;
        spin.positionY = 0;
        spin.depth = 0;
        storeState();
    }

    /**
     * Moves the body to tmp, the start spot saved by initBody, drops the shape's cached centres
     * and recomputes position from orient. The final storeState matters because clearForces saved
     * the pose before the move.
     */
    private void initState() {
        clearForces();
        pose.assign(tmp);
        if (shape != null) {
            shape.invalidate();
        }
        orient.transformInto(position, 16);
        storeState();
    }

    /**
     * Launches the ball from its current pose toward an aim point set by angle, with speed from
     * strength and spin from side; the first parameter is not read. The ball is left awake with
     * the new velocity and spin.
     */
    public final void addImpulse(int unused, int strength, int angle, int side) {
        SceneNode start = new SceneNode(ball.pose, 2);
        SceneNode aimPoint = new SceneNode((int) ((long) angle * 69075 >> 16), 0, -393216,
                2);
        SceneNode aimVector = Player2.obtainVector(aimPoint.positionX - start.positionX,
                aimPoint.positionY - start.positionY,
                aimPoint.depth - start.depth);
        SceneNode direction;
        // Takes a node from Player2's static pool when one is free, otherwise allocates one.
        if (Player2.vectorPoolTop >= 0) {
            SceneNode pooled = Player2.vectorPool[Player2.vectorPoolTop--];
            pooled.assign(aimVector);
            direction = pooled;
        } else {
            direction = new SceneNode(aimVector, 2);
        }
        int x = direction.positionX;
        int y = direction.positionY;
        int z = direction.depth;
        // Normalises the direction with the same 16.16 reciprocal, 2^62 over the length shifted
        // right by 30.
        int div = (int) (4611686018427387904L
                / Player2.sqrt(16, (int) ((long) x * x >> 16) + (int) ((long) y * y >> 16)
                        + (int) ((long) z * z >> 16)) >> 30);
        direction.positionX = (int) ((long) direction.positionX * (long) div >> 16);
        direction.positionY = (int) ((long) direction.positionY * (long) div >> 16);
        direction.depth = (int) ((long) direction.depth * (long) div >> 16);
        SceneNode aimDirection = new SceneNode(direction, 2);
        // Speed factor is 327680 plus 316801 times strength: strength 0 gives 327680 (5.0), and
        // strength 65536 gives 644481.
        SceneNode aimVelocity = aimDirection.scaled(
                (int) ((long) 316801 * strength >> 16) + 327680, 16);
        SceneNode launchVelocity = new SceneNode(aimVelocity, 2);
        // Spin amount is (2 times strength plus 1.0) times side, times 20.0. Strength 65536 and
        // side 65536 give 3.0 times 20.0, which is 3932160.
        int spinAmount = (int) ((long) (int) ((long) ((int) ((long) strength * 131072 >> 16) + 65536)
                * side >> 16) * 1310720 >> 16);
        SceneNode launchSpin = new SceneNode(2);
        if (side < config.spin) {
            launchSpin.assign(pushA.scaled(spinAmount, 16));
        } else {
            launchSpin.assign(pushB.scaled(spinAmount, 16));
        }
        Actor target = ball;
        target.pose.assign(start);
        target.velocity.assign(launchVelocity);
        target.spin.assign(launchSpin);
        target.active = true;
    }

    /**
     * factor scales a time budget in milliseconds. The loop steps until the world settles or the budget
     * of wall-clock time runs out, so the number of steps depends on machine speed.
     */
    public final void simulate(int factor) {
        // Only differences of this truncated clock are used, and these stay correct across int
        // wrap-around.
        int currentTime = (int) System.currentTimeMillis();
        this.tick = cap;
        this.speed = this.tick;
        active = false;
        // Example: factor 65536 with the world's baseY of 7864 gives a budget of 7864 ms.
        int timeBudget = baseY * factor >> 16;
        int remaining = timeBudget;
        // Each pass tries one step of length tick. A pass that overlapped, or a retry that found
        // no contact, rolls back and runs again with a changed tick. Every other pass resolves
        // contacts, saves all bodies and adapts the step.
        while (!settled && remaining > 0) {
            hitWall = false;
            state = 0;
            int dt = this.tick;
            int idleCount = 0;
            boolean moving = false;
            boolean result;
            // result is true only from the rest check; it is false after an overlap or a normal
            // step.
            label0: {
                // Rest is checked only on a first attempt, not on a retry after rollback.
                if (!active) {
                    ball.refresh();
                    for (int i = 0; i < 10; i++) {
                        Actor part = parts[i];
                        part.refresh();
                        // Counting stops at the first standing pin that is awake, so idleCount
                        // reaches 10 only when every pin lies with its head at or below
                        // config.slideFactor.
                        if (!moving) {
                            moving = part.active
                                    && part.getAnchor().positionY > part.config.slideFactor;
                            idleCount += part.getAnchor().positionY
                                    <= part.config.slideFactor ? 1 : 0;
                        }
                    }
                    // Rest is considered only when the ball sleeps and no standing pin is awake.
                    if (!ball.active && !moving) {
                        boolean energetic;
                        // Pins that are not all lying down each need energy below their own
                        // damping. When all ten lie down, their summed energy is compared with
                        // config.sampleCount instead.
                        if (idleCount != 10) {
                            energetic = false;
                            for (int i = 0; i < 10; i++) {
                                Actor part = parts[i];
                                if (part.getPressure() >= part.damping) {
                                    energetic = true;
                                    break;
                                }
                            }
                        } else {
                            int total = config.spin;
                            for (int i = 0; i < 10; i++) {
                                total += parts[i].getPressure();
                            }
                            energetic = total > config.sampleCount;
                        }
                        if (!energetic) {
                            result = true;
                            break label0;
                        }
                    }
                }
                // Pins stay frozen until the first pin contact sets hitFlag.
                if (hitFlag) {
                    for (int i = 0; i < 10; i++) {
                        Actor part = parts[i];
                        if (part.active) {
                            // force and torque are world scratch nodes reused for every body. The
                            // shape cache is dropped because the pose moves, and position is
                            // recomputed from the new orientation.
                            part.computeForces(force, torque);
                            part.shape.invalidate();
                            part.advanceTime(force, torque, dt);
                            part.orient.transformInto(part.position, 16);
                        }
                    }
                }
                if (ball.active) {
                    ball.computeForces(force, torque);
                    ball.shape.invalidate();
                    ball.advanceTime(force, torque, dt);
                    // The ball's friction value (timer) depends on depth. It is mass beyond config.count,
                    // depth before config.stepTime, and a linear blend between the two.
                    int posDepth = ball.pose.depth;
                    // Example: a ball depth 65536 short of config.count gives timer 10271 + 1311 =
                    // 11582.
                    if (posDepth > config.count) {
                        this.timer = this.mass;
                    } else if (posDepth > config.stepTime) {
                        this.timer = (int) ((long) (config.count - posDepth)
                                * baseScale >> 16) + this.mass;
                    } else {
                        this.timer = depth;
                    }
                    // A ball below ground skips every collision test.
                    if (!ball.isBelowGround()) {
                        SceneNode ballShape = ball.shape;
                        if (!ballShape.dirty) {
                            ballShape.computeDelta(ball.pose,
                                    ball.position);
                        }
                        // The && chain stops at the first overlap, so no contacts are added once a
                        // rollback is certain.
                        boolean ok = checkBox(ballShape, ball, laneBed)
                                && checkBox(ballShape, ball,
                                        gutterBed)
                                && checkPlane(ballShape, ball, leftWall)
                                && checkPlane(ballShape, ball,
                                        rightWall)
                                && checkPlane(ballShape, ball, pit);
                        if (!ok) {
                            result = false;
                            break label0;
                        }
                        // ball.cap is 4 × 5767 − 1198522 = −1175454, so pins are tested only after
                        // the ball's depth drops below that.
                        if (ball.pose.depth < ball.cap) {
                            for (int i = 0; i < 10; i++) {
                                Actor other = parts[i];
                                if (!other.isBelowGround()) {
                                    // done latches once the ball's shape touches a pin's bounds
                                    // box; from then on the pair gets a full sphere-tree test
                                    // every step.
                                    if (!other.done && ballShape.isInBounds(other.physBody)) {
                                        other.done = true;
                                    }
                                    if (other.done && !resolvePair(other.shape, other, ballShape, ball)) {
                                        result = false;
                                        break label0;
                                    }
                                }
                            }
                        }
                    }
                }
                // Pin tests also wait for hitFlag. Each pair i, j with j greater than i is tested
                // once, and only when at least one of the two pins is awake.
                if (hitFlag) {
                    for (int i = 0; i < 10; i++) {
                        Actor part = parts[i];
                        if (part.isBelowGround()) {
                            continue;
                        }
                        SceneNode partShape = part.shape;
                        if (part.active) {
                            if (!partShape.dirty) {
                                partShape.computeDelta(part.pose, part.position);
                            }
                            boolean ok = checkBox(partShape, part, laneBed)
                                    && checkBox(partShape, part, gutterBed)
                                    && checkPlane(partShape, part, leftWall)
                                    && checkPlane(partShape, part, rightWall)
                                    && checkPlane(partShape, part, pit);
                            if (!ok) {
                                result = false;
                                break label0;
                            }
                        }
                        for (int j = i + 1; j < 10; j++) {
                            Actor other = parts[j];
                            if ((part.active || other.active) && !other.isBelowGround()) {
                                if (!other.done && partShape.isInBounds(other.physBody)) {
                                    other.done = true;
                                }
                                if (other.done && !resolvePair(partShape, part, other.shape, other)) {
                                    result = false;
                                    break label0;
                                }
                            }
                        }
                    }
                }
                // Reached when nothing overlapped: the world is not at rest yet, so the contacts
                // are resolved below.
                result = false;
            }
            settled = result;
            // On overlap: shrink tick, mark the next pass as a retry, return every body to its
            // last snapshot and run the step again.
            if (hitWall) {
                adjustStep(false);
                active = true;
                switch (kind) {
                default:
                    restoreState();
                    break;

                case 4:
                    restoreAll();
                    break;
                }
                continue;
            }
            // A retry that found no contacts stepped too short. tick moves forward by half the
            // last change and the step is redone from the same snapshot, closing in on the moment
            // of first contact.
            if (state == 0 && active) {
                adjustStep(true);
                switch (kind) {
                default:
                    restoreState();
                    break;

                case 4:
                    restoreAll();
                    break;
                }
                continue;
            }
            // resolve contacts one at a time until none is left
            boolean resolving = true;
            int iterations = 0;
            // Each scan stops at the first contact that passes the heading test and then starts
            // over, so contacts are handled one at a time. After 20000 scans the step ends and the
            // world is marked settled.
            while (resolving) {
                if (++iterations >= 20000) {
                    settled = true;
                    break;
                }
                resolving = false;
                for (int i = 0; i < state; i++) {
                    SceneNode contact = pool[i];
                    if (!isTouching(contact, heading)) {
                        continue;
                    }
                    if (isTouching(contact, config.previous)) {
                        // Every contact that shares a body with this one, itself included, is
                        // marked to have its closing speed recomputed, because the impulse changes
                        // those bodies' motion.
                        for (int j = 0; j < state; j++) {
                            SceneNode related = pool[j];
                            if (related.attachment == contact.attachment
                                    || related.attachment == contact.extraAttachment
                                    || related.extraAttachment == contact.attachment
                                    || related.extraAttachment == contact.extraAttachment) {
                                related.dirty = false;
                            }
                        }

                        SceneNode normal = contact.parentNode;
                        frame.reset(16);
                        // Lever arms p1 and p2 run from each body's pose to its contact point;
                        // applyState writes that pose into the world's velocity node.
                        contact.attachment.applyState(velocity, lastPos, position,
                                offsetVec);
                        int p1X = contact.nodeY.positionX - velocity.positionX;
                        int p1Y = contact.nodeY.positionY - velocity.positionY;
                        int p1Z = contact.nodeY.depth - velocity.depth;
                        contact.extraAttachment.applyState(velocity, lastPos, position,
                                offsetVec);
                        int p2X = contact.nodeX.positionX - velocity.positionX;
                        int p2Y = contact.nodeX.positionY - velocity.positionY;
                        int p2Z = contact.nodeX.depth - velocity.depth;

                        // Read as the matrix with rows (scaleA, scaleF, readIndex), (positionX,
                        // scaleD, scaleE) and (childCount, positionY, radiusSq), frame holds the
                        // tangent, the normal crossed with the tangent, and the normal, matching
                        // the transpose built below.
                        frame.childCount = contact.parentNode.positionX;
                        frame.positionY = contact.parentNode.positionY;
                        frame.radiusSq = contact.parentNode.depth;

                        // The tangent is the relative velocity with its normal part removed,
                        // divided by its length arLen.
                        SceneNode relative = contact.offset;
                        int normalSpeed = contact.positionY;
                        int arXOfs = relative.positionX
                                - (int) ((long) normal.positionX
                                        * (long) normalSpeed >> 16);
                        int arYOfs = relative.positionY
                                - (int) ((long) normal.positionY
                                        * (long) normalSpeed >> 16);
                        int arZOfs = relative.depth
                                - (int) ((long) normal.depth
                                        * (long) normalSpeed >> 16);

                        int arLen = Player2.sqrt(16,
                                (int) ((long) arXOfs * (long) arXOfs >> 16)
                                        + (int) ((long) arYOfs * (long) arYOfs >> 16)
                                        + (int) ((long) arZOfs * (long) arZOfs >> 16));

                        // With less than 10 raw units of sliding the tangent is undefined. A
                        // perpendicular to the normal in the x-z plane is used instead: (n.z, 0,
                        // −n.x) scaled to unit length, or the x axis when the normal is nearly
                        // vertical.
                        if (arLen < 10) {
                            SceneNode perp = axisB;
                            int normX = normal.positionX;
                            int normZ = normal.depth;
                            int perpLen = Player2.sqrt(16,
                                    (int) ((long) normX * normX >> 16)
                                            + (int) ((long) normZ * normZ >> 16));
                            if (perpLen < 10) {
                                perp.positionX = 65536;
                                perp.positionY = 0;
                                perp.depth = 0;
                            } else {
                                int perpInv = (int) (4611686018427387904L
                                        / perpLen >> 30);
                                perp.positionX = (int) ((long) perpInv
                                        * normal.depth >> 16);
                                perp.positionY = 0;
                                perp.depth = -(int) ((long) perpInv
                                        * normal.positionX >> 16);
                            }
                            frame.scaleA = axisB.positionX;
                            frame.scaleF = axisB.positionY;
                            frame.readIndex = axisB.depth;
                        } else {
                            frame.scaleA = (int) (((long) arXOfs << 16)
                                    / arLen);
                            frame.scaleF = (int) (((long) arYOfs << 16)
                                    / arLen);
                            frame.readIndex = (int) (((long) arZOfs << 16)
                                    / arLen);
                        }
                        // The second row is the normal crossed with the tangent, which completes
                        // the basis.
                        frame.positionX = (int) ((long) normal.positionY
                                * frame.readIndex >> 16)
                                - (int) ((long) normal.depth
                                        * frame.scaleF >> 16);
                        frame.scaleD = (int) ((long) normal.depth
                                * frame.scaleA >> 16)
                                - (int) ((long) normal.positionX
                                        * frame.readIndex >> 16);
                        frame.scaleE = (int) ((long) normal.positionX
                                * frame.scaleF >> 16)
                                - (int) ((long) normal.positionY
                                        * frame.scaleA >> 16);

                        // Lever arms go into contact coordinates: x along the tangent, y along the
                        // second axis, z along the normal. axisA and the world's spin serve as
                        // scratch here.
                        frame.transformPoint(axisA, p1X, p1Y, p1Z, 16);
                        frame.transformPoint(spin, p2X, p2Y, p2Z, 16);

                        Actor tA = contact.attachment;
                        Actor tB = contact.extraAttachment;

                        // restitution of the pair
                        int restitution;
                        // The world built here has kind 4, so the material tables apply; kind 1
                        // would take the larger getScale of the pair.
                        if (kind != 1) {
                            byte typeA = (byte) tA.state;
                            byte typeB = (byte) tB.state;
                            int value;
                            // Example: pin on lane, types 16 and 2, becomes type 2 and uses
                            // widthA, 36045. Pin on pin gives pinBounce, 45220, and ball on pin
                            // gives ballPinBounce, 45875.
                            if (typeA != 1 && typeB != 1) {
                                if (typeA == 16) {
                                    typeA = typeB;
                                }
                                switch (typeA) {
                                case 2:
                                case 4:
                                    value = widthA;
                                    break;
                                case 8:
                                    value = wallBounce;
                                    break;
                                case 16:
                                    value = pinBounce;
                                    break;
                                case 32:
                                    value = pitBounce;
                                    break;
                                default:
                                    value = pinBounce;
                                    break;
                                }
                            } else {
                                if (typeA == 1) {
                                    typeA = typeB;
                                }
                                switch (typeA) {
                                case 2:
                                case 4:
                                    value = ballFloorBounce;
                                    break;
                                case 8:
                                    value = ballWallBounce;
                                    break;
                                case 16:
                                    value = ballPinBounce;
                                    break;
                                case 32:
                                    value = ballPitBounce;
                                    break;
                                default:
                                    value = ballPinBounce;
                                    break;
                                }
                            }
                            restitution = value;
                        } else {
                            restitution = Player2.max(
                                    tA.getScale(), tB.getScale());
                        }

                        // friction of the pair
                        int friction;
                        // Friction is chosen by which state bits the pair contains. A pin touching
                        // the floor uses tiltMax while it stands within config.status of upright and
                        // kickA once it tilts further. For the ball, timer is the depth-dependent
                        // value set earlier in the step.
                        if (kind != 1) {
                            // Example: ball and pin combine to 17 and use boost, 3277. Ball and
                            // lane give 3 and use the depth-based timer; ball and wall give 9 and
                            // use threshold.
                            int combined = tA.state | tB.state;
                            int value;
                            if ((combined & 0x10) != 0) {
                                if ((combined & 1) != 0) {
                                    value = this.boost;
                                } else if ((combined & 2) != 0) {
                                    int pinUpY;
                                    // pinUpY is the pin's axis y; above config.mark minus
                                    // config.status the pin counts as standing.
                                    if (tA.state == 16) {
                                        pinUpY = tA.position.positionY;
                                    } else {
                                        pinUpY = tB.position.positionY;
                                    }
                                    if (pinUpY > config.mark
                                            - config.status) {
                                        value = tiltMax;
                                    } else {
                                        value = kickA;
                                    }
                                } else if ((combined & 8) != 0) {
                                    value = tilt;
                                } else if ((combined & 0x20) != 0) {
                                    value = extraFlow;
                                } else if ((combined & 4) != 0) {
                                    value = kickA;
                                } else {
                                    value = bias;
                                }
                            } else if ((combined & 2) != 0) {
                                value = this.timer;
                            } else if ((combined & 4) != 0) {
                                value = depth;
                            } else if ((combined & 0x20) != 0) {
                                value = damping;
                            } else {
                                value = threshold;
                            }
                            friction = value;
                        } else {
                            friction = Player2.min(
                                    tA.getDrag(), tB.getDrag());
                        }

                        int spanA = contact.attachment.getInverseMass();
                        int spanB = contact.extraAttachment.getInverseMass();
                        int iMassA = spanA;
                        int iMassB = spanB;
                        int iInertiaA = contact.attachment.getInverseInertia();
                        int iInertiaB = contact.extraAttachment.getInverseInertia();

                        // Inverse masses and inertias all below 10 raw units would leave
                        // normalMass near zero for the division below; unit masses keep it
                        // defined.
                        if (spanA < 10 && spanB < 10 && iInertiaA < 10
                                && iInertiaB < 10) {
                            iMassA = 65536;
                            iMassB = 65536;
                        }

                        int ax = axisA.positionX;
                        int ay = axisA.positionY;
                        int aySq = (int) ((long) ay * ay >> 16);
                        int bx = spin.positionX;
                        int by = spin.positionY;
                        int bySq = (int) ((long) by * by >> 16);
                        // Effective mass along each axis is the sum of the inverse masses plus
                        // each inverse inertia times the squared lever arm across that axis: x² +
                        // y² for the normal, which is z, and y² + z² for the tangent, which is x.
                        int normalMass = (int) ((long) ((int) ((long) ax * ax >> 16) + aySq) * iInertiaA >> 16)
                                + (iMassA + iMassB)
                                + (int) ((long) ((int) ((long) bx * bx >> 16) + bySq) * iInertiaB >> 16);
                        int az = axisA.depth;
                        int bz = spin.depth;
                        int tangentMass = iMassA + iMassB
                                + (int) ((long) (aySq + (int) ((long) az * az >> 16)) * iInertiaA >> 16)
                                + (int) ((long) (bySq + (int) ((long) bz * bz >> 16)) * iInertiaB >> 16);

                        // The target is the closing speed reflected by restitution, never above
                        // −config.previous. Example: closing speed 65536 with restitution 45220
                        // gives −45220 when config.previous is at most 45220, and with normalMass
                        // 65536 the impulse is −110756.
                        int targetSpeed = (int) ((long) contact.positionY * -restitution >> 16);
                        int minBounce = -config.previous;
                        if (targetSpeed > minBounce) {
                            targetSpeed = minBounce;
                        }

                        int normalImpulse = (int) (((long) (targetSpeed - contact.positionY) << 16)
                                / normalMass);
                        // The friction impulse is normalImpulse times friction, held to at least
                        // −arLen/tangentMass so it can stop the sliding but not reverse it.
                        int tangentImpulse = (int) ((long) normalImpulse * friction >> 16);
                        int minTangent = (int) (((long) -arLen << 16) / tangentMass);
                        if (tangentImpulse < minTangent) {
                            tangentImpulse = minTangent;
                        }

                        // angular impulses: lever arm cross impulse
                        int zeroCross = (int) (spin.positionX * 0L >> 16);
                        // With the impulse J = (tangentImpulse, 0, normalImpulse) in contact
                        // coordinates, A gets rA × J and B gets rB × (−J), each scaled by its
                        // inverse inertia. The 0L products are the cross terms that vanish.
                        int negTangent = -tangentImpulse;
                        int crossPart = (int) ((long) negTangent * spin.depth >> 16);
                        long spinX = spin.positionX;
                        int negNormal = -normalImpulse;
                        int crossBY = crossPart - (int) (spinX * negNormal >> 16);
                        int crossBZ = zeroCross - (int) ((long) negTangent * spin.positionY >> 16);
                        int impAX = (int) ((long) ((int) ((long) axisA.positionY * normalImpulse >> 16)
                                - (int) (axisA.depth * 0L >> 16)) * iInertiaA >> 16);
                        int impAY = (int) ((long) ((int) ((long) axisA.depth * tangentImpulse >> 16)
                                - (int) ((long) axisA.positionX * normalImpulse >> 16)) * iInertiaA >> 16);
                        int impAZ = (int) ((long) ((int) (axisA.positionX * 0L >> 16)
                                - (int) ((long) axisA.positionY * tangentImpulse >> 16)) * iInertiaA >> 16);
                        int impBX = (int) ((long) ((int) ((long) negNormal * spin.positionY >> 16)
                                - (int) (spin.depth * 0L >> 16)) * iInertiaB >> 16);
                        int impBZ = (int) ((long) crossBZ * iInertiaB >> 16);

                        // transpose of the contact frame
                        SceneNode source = frame;
                        SceneNode transposed = frameTransposed;
                        transposed.scaleA = source.scaleA;
                        transposed.scaleF = source.positionX;
                        transposed.readIndex = source.childCount;
                        transposed.positionX = source.scaleF;
                        transposed.scaleD = source.scaleD;
                        transposed.scaleE = source.positionY;
                        transposed.childCount = source.readIndex;
                        transposed.positionY = source.scaleE;
                        transposed.radiusSq = source.radiusSq;

                        // The transpose maps the contact-frame impulse back to world axes in the
                        // world's pose scratch; tmp then carries A's velocity change and offset
                        // its spin change.
                        frameTransposed.transformPoint(pose, tangentImpulse, 0, normalImpulse, 16);
                        tmp.positionX = (int) ((long) pose.positionX
                                * iMassA >> 16);
                        tmp.positionY = (int) ((long) pose.positionY
                                * iMassA >> 16);
                        tmp.depth = (int) ((long) pose.depth
                                * iMassA >> 16);
                        frameTransposed.transformPoint(offset, impAX,
                                impAY, impAZ, 16);

                        contact.attachment.applyForce(tmp, offset);

                        // B receives the opposite impulse, scaled by its own inverse mass and
                        // inertia.
                        tmp.positionX = (int) ((long) -pose.positionX
                                * iMassB >> 16);
                        tmp.positionY = (int) ((long) -pose.positionY
                                * iMassB >> 16);
                        tmp.depth = (int) ((long) -pose.depth
                                * iMassB >> 16);
                        frameTransposed.transformPoint(offset, impBX,
                                (int) ((long) crossBY * iInertiaB >> 16), impBZ, 16);

                        contact.extraAttachment.applyForce(tmp, offset);
                        Actor first = contact.attachment;
                        Actor second = contact.extraAttachment;
                        int closingSpeed = contact.positionY;
                        // Both bodies are woken so the next step integrates them.
                        first.setAwake(true);
                        second.setAwake(true);
                        // Any pin contact sets hitFlag, which starts pin integration and lowers
                        // the largest step to rest.
                        if (first.state == 16
                                || second.state == 16) {
                            hitFlag = true;
                            // Only pin contacts that close faster than twice limit add to
                            // body.cleanGames.
                            if (closingSpeed > config.previous << 1) {
                                body.cleanGames += closingSpeed;
                            }
                        }
                    }
                    resolving = true;
                    break;
                }
            }

            // The snapshot taken here is the state every later rollback returns to.
            elapsed += this.tick;
            ball.storeState();
            parts[0].storeState();
            parts[1].storeState();
            parts[2].storeState();
            parts[3].storeState();
            parts[4].storeState();
            parts[5].storeState();
            parts[6].storeState();
            parts[7].storeState();
            parts[8].storeState();
            parts[9].storeState();

            if (hitFlag) {
                // Example: with rest at 262 the largest step drops from 524 to 262.
                this.turnRate = rest;
            }

            // A step shortened by rollback (tick below cap) shrinks cap by ceiling, floored at
            // halfSpan; otherwise cap grows by gravityScale up to turnRate. Example: 524 shrinks
            // to 262, and 262 grows to 445.
            if (this.tick < cap) {
                cap = Player2.max(
                        (int) ((long) cap * (long) ceiling >> 16), halfSpan);
            } else {
                cap = Player2.min(
                        (int) ((long) cap * (long) gravityScale >> 16),
                        this.turnRate);
            }

            Player2 timeBody = body;
            // body.limit sums simulated time. Each time it reaches body.count a frame is captured
            // and count moves on by body.counter, so frames fall at fixed simulated intervals.
            timeBody.limit = this.tick + timeBody.limit;
            if (timeBody.limit >= timeBody.count) {
                // body.previous (frames taken) equal to 160 stops the stepping and ends the simulation at once.
                boolean isLimit = timeBody.previous == 160;
                if (!isLimit) {
                    timeBody.captureFrame();
                    timeBody.count += timeBody.counter;
                }
            }

            // The next step starts at the new cap with no retry pending.
            this.tick = cap;
            this.speed = this.tick;
            active = false;
            if (body.previous == 160) {
                settled = true;
                return;
            }
            // The remaining budget is recomputed from the wall clock.
            remaining = timeBudget
                    - ((int) System.currentTimeMillis() - currentTime);
        }
    }

    /**
     * The inverse of storeState: restores pose, velocity, spin, orientation and the awake flag
     * from the snapshot fields.
     */
    private void restoreState() {
        pose.positionX = speed;
        pose.positionY = baseY;
        pose.depth = turnRate;
        velocity.positionX = tick;
        velocity.positionY = ceiling;
        velocity.depth = heading;
        spin.positionX = poolSize;
        spin.positionY = halfSpan;
        spin.depth = rate;
        orient.assign(lastPos);
        active = settled;
    }

    /**
     * Rolls back the ball and every pin; an actor of kind 4 among them would roll back its own
     * set.
     */
    private void restoreAll() {
        Actor current = ball;
        if (current.kind != 4) {
            current.restoreState();
        } else {
            current.restoreAll();
        }
        for (int i = 0; i < 10; i++) {
            Actor part = parts[i];
            if (part.kind != 4) {
                part.restoreState();
            } else {
                part.restoreAll();
            }
        }
    }

    // halves the step size, then moves forward or back by it
    private void adjustStep(boolean forward) {
        // Example with halfSpan 66: speed 524 halves to 262, and a backward move takes tick from
        // 524 to 262. A later forward move halves speed to 131 and sets tick to 393. Neither value
        // drops below halfSpan.
        speed >>= 1;
        if (speed < halfSpan) {
            speed = halfSpan;
        }
        if (forward) {
            tick += speed;
            return;
        }
        if (tick > halfSpan) {
            tick -= speed;
            if (tick < halfSpan) {
                tick = halfSpan;
                return;
            }
        } else {
            // If tick is already at the minimum and the step still overlaps, the world is declared
            // settled with a zero step, which ends the loop.
            settled = true;
            tick = 0;
        }
    }

    /**
     * Sets up step control and allocates every scratch node and a pool of contactCount contacts.
     * step is both the starting and the largest step and minStep the floor. growth and shrink are
     * the factors simulate applies to cap, tolerance is the closing-speed tolerance, and
     * budgetScale is the milliseconds per unit of factor.
     */
    private void setupWorld(int step, int budgetScale, int minStep, int contactCount, int growth,
            int shrink, int tolerance) {
        pool = null;
        elapsed = 0;
        rate = step;
        turnRate = step;
        halfSpan = minStep;
        cap = step;
        this.baseY = budgetScale;
        poolSize = contactCount;
        gravityScale = growth;
        this.ceiling = shrink;
        this.heading = tolerance;
        speed = 0;
        tick = 0;
        velocity = new SceneNode(2);
        position = new SceneNode(2);
        offsetVec = new SceneNode(2);
        lastPos = new SceneNode(5);
        frame = new SceneNode(1);
        frameTransposed = new SceneNode(1);
        axisA = new SceneNode(2);
        spin = new SceneNode(2);
        pose = new SceneNode(2);
        tmp = new SceneNode(2);
        offset = new SceneNode(2);
        axisB = new SceneNode(2);
        int count = poolSize;
        SceneNode[] contacts = new SceneNode[count];
        for (int i = 0; i < count; i++) {
            contacts[i] = new SceneNode(4);
        }
        pool = contacts;
        frameTransposed.reset(16);
    }

    /**
     * Enabling resets the actor to its start and stores the flag as hitWall. Disabling only parks
     * the pose at x config.spin and y and z −6553600.
     */
    private void setActive(boolean enable, boolean hitWall) {
        if (enable) {
            reset();
            this.hitWall = hitWall;
            return;
        }
        pose.positionX = config.spin;
        pose.positionY = -6553600;
        pose.depth = -6553600;
    }

    // Plane obstacle
    private Actor(int planeOffset, byte normalAxis, boolean flipped, byte type, int actorKind) {
        // Planes are static. The normal is the unit vector along the axis, negated when flipped,
        // and active is the opposite of flipped. Example: the pit is flipped on z at −1305365, so
        // its normal is −z.
        kind = (byte) actorKind;
        axis = normalAxis;
        this.baseY = planeOffset;
        heading = 0;
        active = !flipped;
        turnRate = 0;
        cap = 0;
        halfSpan = 0;
        state = type;
        switch (normalAxis) {
        case 0:
            turnRate = 65536;
            cap = 0;
            halfSpan = 0;
            break;
        case 1:
            turnRate = 0;
            cap = 65536;
            halfSpan = 0;
            break;
        case 2:
            turnRate = 0;
            cap = 0;
            halfSpan = 65536;
            break;
        default:
            break;
        }
        if (flipped) {
            turnRate = -turnRate;
            cap = -cap;
            halfSpan = -halfSpan;
        }
    }

    /**
     * Only body kinds have an awake flag; static actors ignore the call.
     */
    private void setAwake(boolean awake) {
        switch (kind) {
        case 2:
        case 5:
        case 6:
        case 7:
            this.active = awake;
            return;
        default:
            return;
        }
    }

    /**
     * Saves pose, velocity, spin, orientation and the awake flag into fields the world uses for
     * step control. On a body those fields hold only this snapshot.
     */
    private void storeState() {
        speed = pose.positionX;
        baseY = pose.positionY;
        turnRate = pose.depth;
        tick = velocity.positionX;
        ceiling = velocity.positionY;
        heading = velocity.depth;
        poolSize = spin.positionX;
        halfSpan = spin.positionY;
        rate = spin.depth;
        lastPos.assign(orient);
        settled = active;
    }

    /**
     * Kinds 1 and 4 reset step control. A pin also clears done and returns to its spot, and kind 6
     * only stops. Every other kind, the ball among them, returns to its start spot.
     */
    private void reset() {
        switch (kind) {
        case 1:
        case 4:
            resetState();
            return;
        case 5:
            done = false;
            initState();
            return;
        case 6:
            clearForces();
            return;
        default:
            initState();
            return;
        }
    }

    /**
     * Types other than 4 only record their kind. Type 4 builds the whole world: its material
     * constants, the ball, the rack and the five obstacles.
     */
    public Actor(int type) {
        kind = (byte) type;
        if (type != 4) {
            return;
        }
        // Starting and largest step 524, 7864 ms of budget per unit of factor, smallest step 66,
        // 30 contacts, growth 111411, shrink 32768, tolerance 5899.
        setupWorld(524, 7864, 66, 30, 111411, 32768, 5899);
        parts = new Actor[10];
        rest = 262;
        ballFloorBounce = 45875;
        ballPinBounce = 45875;
        ballWallBounce = 655;
        pinBounce = 45220;
        widthA = 36045;
        wallBounce = 36045;
        ballPitBounce = 655;
        pitBounce = 26214;
        bias = 32768;
        boost = 3277;
        tiltMax = 19661;
        kickA = 11796;
        tilt = 7864;
        extraFlow = 7864;
        mass = 1311;
        depth = 29491;
        threshold = 9830;
        damping = 9830;
        pushA = new SceneNode(16712, -11403, -62325, 2);
        pushB = new SceneNode(-16712, -11403, -62325, 2);
        baseScale = 10271;
        config = new Player2(34);
        probe = new Player2(9);
        timer = 0;
        tempVec = new SceneNode(2);
        tempPoint = new SceneNode(2);
        pushDir = new SceneNode(2);
        force = new SceneNode(2);
        torque = new SceneNode(2);
        body = new Player2(50, this, 10);
        ball = new Actor(5767, 1311, 476447, 1476, new SceneNode(34537, 7734, 0, 2), Player2.obtainTransform(), 1198522,
                config, 2);
        SceneNode origin = new SceneNode(34537, 9568, -1198522, 2);
        SceneNode spot = new SceneNode(origin, 2);
        int rowStart = 0;
        int offsetX = 0;
        int offsetZ = 0;
        int index = 0;
        int number = 1;
        // pins are set out in rows of 1, 2, 3 and 4
        while (number <= 10) {
            // Trace: pin 1 sits at origin. Starting a row moves rowStart by −9961 and depth by
            // −17302, and each later pin in the row adds 19922. Pins 2 and 3 land at x offsets
            // −9961 and 9961; pins 4 to 6 land at −19922, 0 and 19922.
            parts[index] = new Actor((short) number, 100270, 1303, spot, Player2.obtainTransform(), config, 5);
            if (number != 1 && number != 3 && number != 6 && number != 10) {
                offsetX += 19922;
            } else {
                offsetX = rowStart -= 9961;
                offsetZ -= 17302;
            }
            spot.positionX = origin.positionX + offsetX;
            spot.depth = origin.depth + offsetZ;
            number++;
            index++;
        }
        // Both beds are lowered by 7537 in y through lift. The gutter bed is wider in x and
        // reaches the wall planes at −14811 and 83886.
        SceneNode lift = new SceneNode(0, -7537, 0, 2);
        laneBed = new Actor(lift.addedTo(new SceneNode(0, config.baseIndex, -1255427, 2)),
                lift.addedTo(new SceneNode(69075, 7537, 299631, 2)), (byte) 2, 3);
        gutterBed = new Actor(lift.addedTo(new SceneNode(-14811, config.baseIndex, -1255427, 2)),
                lift.addedTo(new SceneNode(83886, 0, 299631, 2)), (byte) 4, 3);
        leftWall = new Actor(-14811, (byte) 0, true, (byte) 8, 8);
        rightWall = new Actor(83886, (byte) 0, false, (byte) 8, 8);
        pit = new Actor(-1305365, (byte) 2, true, (byte) 32, 8);
    }

    /**
     * This initialises mass and inertia. damping is the energy of a body moving at speed limit,
     * scaled by settings.savedState, and it serves as that body's rest threshold.
     */
    private void initBody(int bodyMass, int inertia, SceneNode start, SceneNode rotation, Player2 settings) {
        initMotion(bodyMass, inertia, 0, 0, start, rotation);
        config = settings;
        // tmp keeps the start spot that initState returns the body to.
        tmp = new SceneNode(start, 2);
        // This is 2^32 over inertia, the 16.16 reciprocal, the factor that limit squared and
        // settings.savedState then scale into damping.
        long inverse = (int) (4611686018427387904L / inertia >> 30);
        int limit = settings.previous;
        damping = (int) ((long) (int) (inverse * (int) ((long) limit * limit >> 16) >> 16) * settings.savedState
                >> 16);
        position = new SceneNode(2);
        // position receives the axis of the start orientation.
        orient.transformInto(position, 16);
    }

    // Ball
    private Actor(int radius, int height, int bodyMass, int inertia, SceneNode start, SceneNode rotation,
            int laneLength, Player2 settings, int actorKind) {
        // cap is 4 × radius − laneLength, the depth past which the world tests the ball against
        // pins. offsetVec lifts readPose's point by height, and the shape is a single sphere.
        kind = (byte) actorKind;
        initBody(bodyMass, inertia, start, rotation, settings);
        cap = radius * 4 - laneLength;
        offsetVec = new SceneNode(0, height, 0, 2);
        shape = new SceneNode(radius, height, 0, Player2.obtainVector(), 3);
        state = 1;
    }

    // Pin
    private Actor(short number, int bodyMass, int inertia, SceneNode start, SceneNode rotation,
            Player2 settings, int actorKind) {
        // Builds the pin's sphere tree: a root sphere with a lower group (foot, belly, waist) and
        // an upper group (chest, neck, head). Each sphere sits up the axis at a height minus
        // config.position. pivot is the head, for getAnchor. physBody is a box wide in x and z and
        // 24969 tall, used to latch done.
        kind = (byte) actorKind;
        initBody(bodyMass, inertia, start, rotation, settings);
        cap = 58982;
        bias = -327680;
        kickA = 131072;
        this.baseScale = 131072;
        timer = 0;
        physBody = new Player2(46);
        threshold = 0;
        SceneNode up = new SceneNode(Player2.obtainVector(0, 65536, 0), 2);
        // timer matches the root sphere's height, so readPose reports the point at that height
        // along the pin's axis.
        timer = 12484 - config.position;
        // computeForces rights the pin only while its pose y stays at most 2622 above where it
        // started.
        threshold = pose.positionY + 2622;
        SceneNode head = new SceneNode(813, 1311, 0, up.scaled(22413 - config.position, 16), 3);
        SceneNode neck = new SceneNode(354, 1311, 0, up.scaled(19137 - config.position, 16), 3);
        SceneNode chest = new SceneNode(354, 1311, 0, up.scaled(16450 - config.position, 16), 3);
        SceneNode waist = new SceneNode(1514, 1311, 0, up.scaled(13107 - config.position, 16), 3);
        SceneNode belly = new SceneNode(2654, 1311, 0, up.scaled(7471 - config.position, 16), 3);
        SceneNode foot = new SceneNode(1514, 1311, 0, up.scaled(2818 - config.position, 16), 3);
        shape = new SceneNode(13795, 1311, 2, up.scaled(12484 - config.position, 16), 3);
        SceneNode lowerGroup = Player2.midpoint(foot, waist, 3);
        SceneNode upperGroup = Player2.midpoint(chest, head, 3);
        shape.addChild(lowerGroup);
        shape.addChild(upperGroup);
        lowerGroup.addChild(waist);
        lowerGroup.addChild(belly);
        lowerGroup.addChild(foot);
        upperGroup.addChild(head);
        upperGroup.addChild(neck);
        upperGroup.addChild(chest);
        pivot = head;
        SceneNode boxMin = new SceneNode(-173933856, -config.position, -173933856, 2);
        SceneNode boxMax = new SceneNode(173933856, 24969 - config.position, 173933856, 2);
        Player2 bounds = physBody;
        Player2 box = new Player2(boxMin, boxMax, 46);
        bounds.pointA.assign(box.pointA);
        bounds.node.assign(box.node);
        state = 16;
    }

    /**
     * Pins report the point timer along their axis from pose; the ball reports pose plus
     * offsetVec. Both copy orient.
     */
    public final void readPose(SceneNode point, SceneNode rotation) {
        if (kind != 2) {
            point.positionX = (int) ((long) position.positionX * timer >> 16) + pose.positionX;
            point.positionY = (int) ((long) position.positionY * timer >> 16) + pose.positionY;
            point.depth = (int) ((long) position.depth * timer >> 16) + pose.depth;
            rotation.assign(orient);
            return;
        }
        point.positionX = pose.positionX + offsetVec.positionX;
        point.positionY = pose.positionY + offsetVec.positionY;
        point.depth = pose.depth + offsetVec.depth;
        rotation.assign(orient);
    }

    /**
     * Adds a velocity and spin change. Kinds 2, 6 and 7 add both directly, and static kinds ignore
     * the call. A pin with hitWall armed uses it up on this impulse and may deflect it, as below.
     */
    private void applyForce(SceneNode impulse, SceneNode angular) {
        switch (kind) {
        case 2:
        case 6:
        case 7:
            velocity.translate(impulse);
            spin.translate(angular);
            return;
        case 5:
            if (hitWall) {
                hitWall = false;
                // For an impulse depth between bias and config.spin, a sideways vector (±kickA, y,
                // config.spin) is blended in with weight cap. A pin's cap of 58982 keeps 6554 of
                // the original impulse, about a tenth.
                if (impulse.depth >= bias && impulse.depth <= config.spin) {
                    int side;
                    if (impulse.positionX >= config.spin) {
                        side = kickA;
                    } else {
                        side = -kickA;
                    }
                    SceneNode deflect = Player2.obtainVector(side, impulse.positionY, config.spin);
                    int blend = this.cap;
                    SceneNode mixed;
                    if (Player2.vectorPoolTop >= 0) {
                        mixed = Player2.vectorPool[Player2.vectorPoolTop--];
                    } else {
                        mixed = new SceneNode(2);
                    }
                    int deflectX = deflect.positionX;
                    int keep = 65536 - blend;
                    mixed.positionX = (int) ((long) deflectX * blend >> 16)
                            + (int) ((long) impulse.positionX * keep >> 16);
                    mixed.positionY = (int) ((long) impulse.positionY * keep >> 16)
                            + (int) ((long) deflect.positionY * blend >> 16);
                    mixed.depth = (int) ((long) impulse.depth * keep >> 16)
                            + (int) ((long) deflect.depth * blend >> 16);
                    SceneNode sum = velocity.addedTo(mixed);
                    velocity.assign(sum);
                    // The three temporary vectors go back to Player2's static pool.
                    Player2.vectorPool[++Player2.vectorPoolTop] = deflect;
                    Player2.vectorPool[++Player2.vectorPoolTop] = mixed;
                    Player2.vectorPool[++Player2.vectorPoolTop] = sum;
                } else if (impulse.depth < bias) {
                    // For a depth below bias, the impulse is applied with baseScale, 131072 on a
                    // pin, added upward.
                    velocity.positionX = velocity.positionX + impulse.positionX;
                    velocity.positionY = velocity.positionY + (impulse.positionY + baseScale);
                    velocity.depth = velocity.depth + impulse.depth;
                } else {
                    velocity.translate(impulse);
                }
            } else {
                velocity.translate(impulse);
            }
            spin.translate(angular);
            return;
        default:
            return;
        }
    }

    /**
     * Non-pins, and pins outside the righting window, get gravity from config.pointA and no
     * torque. A pin inside the lane limits, not above threshold, slow and near its start spot is
     * either snapped upright at rest or given a righting torque.
     */
    private void computeForces(SceneNode gravity, SceneNode twist) {
        if (kind != 5) {
            gravity.assign(config.pointA);
            twist.positionX = 0;
            twist.positionY = 0;
            twist.depth = 0;
            return;
        }
        if (!(pose.positionX < config.curveBias)
                && !(pose.positionX > config.laneSpan)
                && !(pose.depth < config.startDepth)
                && !(position.positionY < config.cleanGames)
                && !(pose.positionY > threshold)
                && !(velocity.squaredLength(16) >= config.pinSpacing)
                && !(spin.squaredLength(16) > config.pinRadius)) {
            int dx = pose.positionX - tmp.positionX;
            int dy = pose.positionY - tmp.positionY;
            int dz = pose.depth - tmp.depth;
            if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16)
                    + (int) ((long) dz * dz >> 16) <= config.state) {
                // nearly upright and calm: put the pin to rest
                if (config.mark - position.positionY < config.counter && spin.squaredLength(16) < config.ballMass) {
                    gravity.assign(config.node);
                    twist.assign(config.node);
                    spin.assign(config.node);
                    velocity.assign(config.node);
                    orient.setDefaults();
                    position.positionX = 0;
                    position.positionY = 65536;
                    position.depth = 0;
                    active = false;
                    return;
                }
                // righting torque from the tilt of the up axis
                int zero = config.spin << 8;
                // The 0L products vanish, so twist is (thirdMark·up.z, 0, −thirdMark·up.x) plus
                // spin scaled by config.rollDamping.
                int upX = position.positionX << 8;
                int upZ = position.depth << 8;
                int crossY = (int) (upX * 0L >> 24) - (int) (0L * upZ >> 24);
                twist.positionX = (int) ((long) config.thirdMark
                        * ((int) ((long) upZ * 16777216 >> 24) - (int) (zero * 0L >> 24) >> 8)
                        >> 16);
                twist.positionY = (int) ((long) config.thirdMark * (crossY >> 8) >> 16);
                twist.depth = (int) ((long) ((int) (0L * zero >> 24)
                        - (int) ((long) upX * 16777216 >> 24) >> 8) * config.thirdMark >> 16);
                twist.assign(twist.addedTo(spin.scaled(config.rollDamping, 16)));
                gravity.assign(config.pointA);
                return;
            }
        }
        gravity.assign(config.pointA);
        twist.positionX = 0;
        twist.positionY = 0;
        twist.depth = 0;
    }

    // updates the closing speed of a contact and tells whether it is within tolerance
    private boolean isTouching(SceneNode contact, int tolerance) {
        // Closing speed is the velocity of A's contact point (v + ω × r) minus B's, dotted with
        // the normal; it goes into contact.positionY, and the relative vector into contact.offset.
        // The value is cached until dirty is cleared. Returns true when the closing speed exceeds
        // −tolerance.
        if (!contact.dirty) {
            contact.attachment.applyState(velocity, lastPos, position, offsetVec);
            SceneNode pointA = contact.nodeY;
            long spinX = offsetVec.positionX;
            int ry = pointA.positionY - velocity.positionY;
            int rx = pointA.positionX - velocity.positionX;
            int termA = (int) ((long) rx * offsetVec.depth >> 16);
            int rz = pointA.depth - velocity.depth;
            int crossY = termA - (int) (spinX * rz >> 16);
            int crossZ = (int) (spinX * ry >> 16) - (int) ((long) rx * offsetVec.positionY >> 16);
            int velAX = position.positionX
                    + ((int) ((long) rz * offsetVec.positionY >> 16) - (int) ((long) ry * offsetVec.depth >> 16));
            int velAY = crossY + position.positionY;
            int velAZ = crossZ + position.depth;
            contact.extraAttachment.applyState(velocity, lastPos, position, offsetVec);
            SceneNode pointB = contact.nodeX;
            long spinX2 = offsetVec.positionX;
            int ry2 = pointB.positionY - velocity.positionY;
            int rx2 = pointB.positionX - velocity.positionX;
            int termB = (int) ((long) rx2 * offsetVec.depth >> 16);
            int rz2 = pointB.depth - velocity.depth;
            int crossY2 = termB - (int) (spinX2 * rz2 >> 16);
            int velBZ = (int) (spinX2 * ry2 >> 16) - (int) ((long) rx2 * offsetVec.positionY >> 16)
                    + position.depth;
            SceneNode relative = contact.offset;
            relative.positionX = velAX - (position.positionX
                    + ((int) ((long) rz2 * offsetVec.positionY >> 16) - (int) ((long) ry2 * offsetVec.depth >> 16)));
            relative.positionY = velAY - (crossY2 + position.positionY);
            relative.depth = velAZ - velBZ;
            SceneNode normal = contact.parentNode;
            contact.positionY = (int) ((long) relative.positionX * normal.positionX >> 16)
                    + (int) ((long) relative.positionY * normal.positionY >> 16)
                    + (int) ((long) relative.depth * normal.depth >> 16);
            contact.dirty = true;
        }
        return contact.positionY > -tolerance;
    }

    /**
     * Trapezoid integration: each velocity gains force times dt, and the pose moves by the mean of
     * old and new velocity times dt. Example: velocity 0, force 65536 and dt 65536 move the pose
     * by 32768.
     */
    private void advanceTime(SceneNode linear, SceneNode angular, int dt) {
        int velX = (int) ((long) linear.positionX * dt >> 16) + velocity.positionX;
        pose.positionX = (int) ((long) (velX + velocity.positionX >> 1) * dt >> 16) + pose.positionX;
        int oldVelY = velocity.positionY;
        int velY = (int) ((long) linear.positionY * dt >> 16) + velocity.positionY;
        pose.positionY = (int) ((long) (oldVelY + velY >> 1) * dt >> 16) + pose.positionY;
        int oldVelZ = velocity.depth;
        int velZ = (int) ((long) linear.depth * dt >> 16) + velocity.depth;
        pose.depth = (int) ((long) (oldVelZ + velZ >> 1) * dt >> 16) + pose.depth;
        velocity.positionX = velX;
        velocity.positionY = velY;
        velocity.depth = velZ;
        int spinX = (int) ((long) angular.positionX * dt >> 16) + spin.positionX;
        int spinY = (int) ((long) angular.positionY * dt >> 16) + spin.positionY;
        int spinZ = (int) ((long) angular.depth * dt >> 16) + spin.depth;
        // spin briefly holds the step's rotation vector, the mean angular velocity times dt, which
        // the quaternion code reads through turn. The last three lines store the new angular
        // velocity, so this order must stay.
        spin.positionX = (int) ((long) (spinX + spin.positionX >> 1) * dt >> 16);
        spin.positionY = (int) ((long) (spinY + spin.positionY >> 1) * dt >> 16);
        spin.depth = (int) ((long) (spinZ + spin.depth >> 1) * dt >> 16);

        // rotate the orientation quaternion (28-bit fixed point) by the step
        SceneNode rotation = orient;
        SceneNode turn = spin;
        long turnX = turn.positionX;
        long turnY = turn.positionY;
        long turnZ = turn.depth;
        long lengthSq = turnX * turnX + turnY * turnY + turnZ * turnZ;
        long mask = -2305843009213693952L;
        int shift;
        // Finds an even shift that lets lengthSq be cut down to an int for Player2.sqrt, passing
        // the shift as its first argument; the root is then brought back to 16 fractional bits.
        for (shift = 0; (lengthSq & mask) == 0L && shift < 28; shift += 2, mask >>= 2) {}
        int bits = 32 - shift;
        int reduced = (int) (lengthSq >> bits);
        int angle;
        if (bits >= 16) {
            angle = Player2.sqrt(shift, reduced) << bits - 16;
        } else {
            angle = Player2.sqrt(shift, reduced) >> 16 - bits;
        }
        int length = angle;
        int qw;
        int qx;
        int qy;
        int qz;
        // A rotation under 10 raw units leaves the orientation as it is, with w at 1 << 28, and
        // avoids dividing by a near-zero length.
        if (angle < 10) {
            qw = 268435456;
            qx = 0;
            qy = 0;
            qz = 0;
        } else {
            // half is the half angle. Its sine is folded into the range 0 to π/2 with a sign, then
            // an odd polynomial is applied.
            int half = length >> 1;
            // sine of the half angle
            int pi = 205887;
            int halfPi = 205887 >> 1;
            int sinArg = half;
            int twoPi = 205887 << 1;
            if (half < 0) {
                while ((sinArg += twoPi) < 0) {}
            } else if (half > twoPi) {
                do {} while ((sinArg -= twoPi) > twoPi);
            }
            int sinSign = 1;
            if (sinArg > pi) {
                if (sinArg > pi + halfPi) {
                    sinArg = (pi << 1) - sinArg;
                    sinSign = -1;
                } else {
                    sinArg -= pi;
                    sinSign = -1;
                }
            } else if (sinArg > halfPi) {
                sinArg = pi - sinArg;
            }
            int sinSq = (int) ((long) sinArg * sinArg >> 16);
            int sine = (int) ((long) ((int) ((long) sinSq * ((int) ((long) sinSq * 498 >> 16) - 10882) >> 16) + 65536)
                    * sinArg >> 16) * sinSign;
            // cosine of the half angle
            int cosPi = 205887;
            int cosHalfPi = 205887 >> 1;
            int cosArg = half;
            int cosTwoPi = 205887 << 1;
            if (half < 0) {
                while ((cosArg += cosTwoPi) < 0) {}
            } else if (half > cosTwoPi) {
                do {} while ((cosArg -= cosTwoPi) > cosTwoPi);
            }
            // The cosine folds the same range with its own signs before an even polynomial. Both
            // results are shifted left by 12, from 16 to 28 fractional bits.
            int cosSign = 1;
            if (cosArg > cosPi) {
                if (cosArg > cosPi + cosHalfPi) {
                    cosArg = (cosPi << 1) - cosArg;
                } else {
                    cosArg -= cosPi;
                    cosSign = -1;
                }
            } else if (cosArg > cosHalfPi) {
                cosArg = cosPi - cosArg;
                cosSign = -1;
            }
            int cosSq = (int) ((long) cosArg * cosArg >> 16);
            qw = ((int) ((long) cosSq * ((int) ((long) cosSq * 2428 >> 16) - 32551) >> 16) + 65536) * cosSign << 12;
            // Axis parts are the rotation vector over its length, times the sine of the half
            // angle.
            qx = (int) ((long) (int) (((long) turn.positionX << 16) / length) * sine >> 16) << 12;
            qy = (int) ((long) (int) (((long) turn.positionY << 16) / length) * sine >> 16) << 12;
            qz = (int) ((long) (int) (((long) turn.depth << 16) / length) * sine >> 16) << 12;
        }
        // This is the Hamilton product of the stored orientation with the step rotation. depth is
        // the w component and extent is the z component of the orientation node. The new values
        // go into temporaries first, because every component reads all four old ones.
        int newW = (int) ((long) rotation.depth * qw >> 28)
                - ((int) ((long) rotation.positionX * qx >> 28) + (int) ((long) rotation.positionY * qy >> 28)
                        + (int) ((long) rotation.extent * qz >> 28));
        int newX = (int) ((long) rotation.positionX * qw >> 28) + (int) ((long) rotation.depth * qx >> 28)
                + (int) ((long) rotation.extent * qy >> 28) - (int) ((long) rotation.positionY * qz >> 28);
        int newY = (int) ((long) rotation.positionY * qw >> 28) + (int) ((long) rotation.depth * qy >> 28)
                - (int) ((long) rotation.extent * qx >> 28) + (int) ((long) rotation.positionX * qz >> 28);
        int newZ = (int) ((long) rotation.extent * qw >> 28) + (int) ((long) rotation.depth * qz >> 28)
                + (int) ((long) rotation.positionY * qx >> 28) - (int) ((long) rotation.positionX * qy >> 28);
        rotation.depth = newW;
        rotation.positionX = newX;
        rotation.positionY = newY;
        rotation.extent = newZ;
        int rx = rotation.positionX;
        int ry = rotation.positionY;
        int rz = rotation.extent;
        int rw = rotation.depth;
        // Renormalising keeps rounding from drifting the quaternion away from unit length.
        int inverse = (int) (4611686018427387904L / Player2.sqrt(28,
                (int) ((long) rx * rx >> 28) + (int) ((long) ry * ry >> 28) + (int) ((long) rz * rz >> 28)
                        + (int) ((long) rw * rw >> 28)) >> 6);
        rotation.depth = (int) ((long) rotation.depth * inverse >> 28);
        rotation.positionX = (int) ((long) rotation.positionX * inverse >> 28);
        rotation.positionY = (int) ((long) rotation.positionY * inverse >> 28);
        rotation.extent = (int) ((long) rotation.extent * inverse >> 28);
        this.spin.positionX = spinX;
        this.spin.positionY = spinY;
        this.spin.depth = spinZ;
    }

    /**
     * Sets up a body. mass and widthA become 2^32 over bodyMass and over inertia, the 16.16
     * reciprocals: the ball's 476447 gives 9014 and a pin's 100270 gives 42834. The snapshot
     * fields are zeroed and storeState records the start, so the first rollback has a valid state.
     */
    private void initMotion(int bodyMass, int inertia, int gravityScale, int elapsed, SceneNode start,
            SceneNode rotation) {
        velocity = new SceneNode(Player2.obtainVector(), 2);
        spin = new SceneNode(Player2.obtainVector(), 2);
        mass = (int) (4611686018427387904L / bodyMass >> 30);
        widthA = (int) (4611686018427387904L / inertia >> 30);
        pose = new SceneNode(start, 2);
        orient = new SceneNode(rotation, 5);
        this.gravityScale = gravityScale;
        this.elapsed = elapsed;
        speed = 0;
        baseY = 0;
        turnRate = 0;
        tick = 0;
        ceiling = 0;
        heading = 0;
        poolSize = 0;
        halfSpan = 0;
        rate = 0;
        lastPos = new SceneNode(5);
        storeState();
    }
}
