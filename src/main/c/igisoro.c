/*
 * The computer player: GameModel.decideAuto. It plays whole turns on copies of the board by
 * GameModel's rules and returns (hole << 8) | directionBits, where bit k answers the k-th direction
 * question of that turn (1: ccw, 0: backward); every question after the eighth reads bit 7.
 *
 * Levels: 0 plays any legal move at random, 1 the move that leaves its side the most seeds after
 * its turn, 2 also weighs the opponent's best reply, and looks further while that stays cheap.
 * At every level a move whose turn reaches MAX_LAPS never ends: it is played only when no other
 * move ends.
 */
#include <jni.h>
#include <limits.h>
#include <string.h>
#include <time.h>

#define MAX_LAPS 200        /* bound on the sowings of one simulated turn */
#define WIN 1000            /* value of a game won, above any seed difference */
#define BUDGET 100000L      /* simulated turns allowed for each look-ahead past the reply */
#define MAX_DEPTH 6         /* turns looked ahead at most */

#define H(b, s, i) (b)[(s) * 16 + (i)]

/* search state: decideAuto is called from one thread, the one that steps the model */
static unsigned long long rng;
static long nodes, budget;
static int flat;            /* level 0: every move that ends is worth the same */

static unsigned rnd(void) {
    if (!rng) rng = (unsigned long long) time(NULL) * 2654435761ULL | 1;
    rng ^= rng << 13; rng ^= rng >> 7; rng ^= rng << 17;
    return (unsigned) (rng >> 32);
}

/* is_capturing (min 2) and will_be_capturing (min 1) */
static int capturing(const signed char *b, int s, int pos, int cnt, int min) {
    return cnt > 3 && H(b, s, pos) >= min && pos < 8 &&
        H(b, 1 - s, 7 - pos) > 0 && H(b, 1 - s, 8 + pos) > 0;
}

/* anti_ccw_projection_will_be_capturing: is the direction asked? */
static int asks(const signed char *b, int s, int from, int stock, int cnt) {
    return (from == 1 || from == 6 || from == 8 || from == 15) &&
        capturing(b, s, (from + 64 - stock % 16) % 16, cnt, 1);
}

/* GameModel.lost, with nothing in hand as at each lap's end */
static int lost(const signed char *b, int s, int cnt) {
    const signed char *m = b + 16 * s;
    int i, j, sows = 0;
    for (i = 0; i < 16; i++)
        if (m[i] > 1) sows = 1;
    if (!sows) return 1;
    for (i = 0; i < 16; i++) {
        if (m[i] < 2) continue;
        if (m[i] > 16) return 0;
        if (m[i] == 2 && m[(i + 1) % 16] == 1) {
            for (j = i + 2; j < i + 16; j++)
                if (m[j % 16] > 0) return 0;
            return 1;
        }
        for (j = 1; j <= m[i]; j++)
            if (m[(i + j) % 16] > 0) return 0;
        i += m[i];
    }
    for (i = 0; i < 16; i++)
        if (asks(b, s, i, m[i], cnt)) return 0;
    return 1;
}

/*
 * Plays side s's turn from hole from on b, answering with bits; returns the questions asked, and
 * sets *ends to whether the turn ended within MAX_LAPS laps.
 */
static int turn(signed char *b, int s, int cnt, int from, int bits, int *ends) {
    signed char *m = b + 16 * s, *o = b + 16 * (1 - s);
    int n, to, ccw, stock = 0, q = 0;
    for (n = 0; n < MAX_LAPS; n++) {
        /* a lap lifts its hole; captured seeds in hand are sown from where the lap began */
        ccw = 1;
        if (asks(b, s, from, stock ? stock : m[from], cnt)) {
            ccw = bits >> (q < 7 ? q : 7) & 1;
            q++;
        }
        if (!stock) {
            stock = m[from];
            m[from] = 0;
        }
        for (to = from; stock > 0; stock--) {
            to = ccw ? (to + 1) % 16 : (to + 15) % 16;
            m[to]++;
        }
        if (m[to] < 2) break;
        if (capturing(b, s, to, cnt, 2)) {
            stock = o[7 - to] + o[8 + to];
            o[7 - to] = o[8 + to] = 0;
        } else if (lost(b, 1 - s, cnt)) {
            break;
        } else {
            from = to;
        }
    }
    *ends = n < MAX_LAPS;
    return q;
}

/*
 * Best value for side s to move, looking depth turns ahead: its seeds minus the opponent's after
 * them, or +-WIN when a side has lost on the way; a move that never ends is worth less than a loss.
 * At the root (move set) it stores the chosen move, picking at random among equal ones. Every hole
 * is tried with each distinct sequence of answers.
 */
static int value(const signed char *b, int s, int cnt, int depth, int *move) {
    signed char c[32];
    int h, i, q, v, bits, ends, ties = 0, best = -2 * WIN;
    if (depth == 0) {
        if (flat) return 0;
        for (v = 0, i = 0; i < 16; i++) v += H(b, s, i) - H(b, 1 - s, i);
        return v;
    }
    if (!move && lost(b, s, cnt)) return -WIN;
    if (!move && lost(b, 1 - s, cnt)) return WIN;
    for (h = 0; h < 16; h++) {
        if (H(b, s, h) < 2) continue;
        for (bits = 0;;) {
            memcpy(c, b, 32);
            q = turn(c, s, cnt, h, bits, &ends);
            if (++nodes > budget) return 0;
            v = ends ? -value(c, 1 - s, cnt + 1, depth - 1, NULL) : -WIN - 1;
            if (v > best) {
                best = v;
                ties = 0;
            }
            if (v == best && move && rnd() % ++ties == 0) *move = h << 8 | bits;
            /* next answers: flip the last question answered 0, clear those after it */
            for (q = q < 8 ? q : 8; q > 0 && (bits >> (q - 1) & 1); q--) ;
            if (q == 0) break;
            bits = (bits & ((1 << (q - 1)) - 1)) | 1 << (q - 1);
        }
    }
    return best;
}

static int decide(const signed char *b, int side, int cnt, int level) {
    int move = 0, deeper, depth;
    nodes = 0;
    budget = LONG_MAX;
    flat = level <= 0;
    value(b, side, cnt, level > 1 ? 2 : 1, &move);
    for (depth = 3; level > 1 && depth <= MAX_DEPTH; depth++) {
        nodes = 0;
        budget = BUDGET;
        deeper = move;
        value(b, side, cnt, depth, &deeper);
        if (nodes > budget) break;
        move = deeper;
    }
    return move;
}

/* cnt: completed turns; seeds: side 0's holes, then side 1's; init (first picks) is not needed. */
JNIEXPORT jint JNICALL Java_rw_nzeyi_igisoro_model_GameModel_decideAuto(JNIEnv *env, jobject self,
        jint cnt, jbyteArray seeds, jbyte side, jbyte level, jbyteArray init) {
    signed char b[32];
    (*env)->GetByteArrayRegion(env, seeds, 0, 32, (jbyte *) b);
    return decide(b, side, cnt, level);
}
