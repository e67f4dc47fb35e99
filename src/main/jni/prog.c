/* prog.c - programmer keypad and whole-number functions: bitwise and(),
 * or(), xor(), ~, << and >> on 64-bit two's complement integers, ones() and
 * twos() complements in a word, prime factors and fround(). Results keep
 * the radix of their operands. Ids are FuncId ordinals. */
#include <math.h>
#include "engine.h"

enum { AND = 75, OR, XOR, FROUND = 251, FACTOR, ONES, TWOS };

/* A whole number that fits 64 bits. */
static int whole(const Value *v, long long *out)
{
	if (v->kind != V_REAL)
		return E_TYPE;
	if (v->dim)
		return E_UNITS;
	if (v->re != floor(v->re) || fabs(v->re) >= 9223372036854775808.0)
		return E_DOMAIN;
	*out = (long long)v->re;
	return 0;
}

static void put(Value *r, double x, const Value *a, const Value *b)
{
	*r = v_real(x);
	r->radix = a->radix ? a->radix : b->radix;
}

static int p_binop(int op, const Value *a, const Value *b, Value *r)
{
	long long x, y;
	double z;
	int e;
	if ((op != OP_SL && op != OP_SR) || !v_is_num(a) || !v_is_num(b))
		return E_DECLINE;
	if ((e = whole(a, &x)) || (e = whole(b, &y)))
		return e;
	if (y < 0 || y > 63)
		return E_DOMAIN;
	/* x >> y rounds down, as an arithmetic shift does */
	z = op == OP_SL ? ldexp(a->re, (int)y) : floor(ldexp(a->re, (int)-y));
	if (fabs(z) >= 9223372036854775808.0)
		return E_OVERFLOW;
	put(r, z, a, b);
	return 0;
}

static int p_unop(int op, const Value *a, Value *r)
{
	long long x;
	int e;
	if (op != OP_NOT || !v_is_num(a))
		return E_DECLINE;
	if ((e = whole(a, &x)))
		return e;
	put(r, (double)~x, a, a);
	return 0;
}

static int f_bits(EngCtx *c, Value *r, Value *a, int n)
{
	int id = eng_ctx_func(c)->id, e;
	long long x, y;
	unsigned long long mask;
	if ((e = whole(&a[0], &x)) || (e = whole(&a[1], &y)))
		return e;
	if (id == ONES || id == TWOS) {
		/* the complement within a word of y bits, as an unsigned number */
		if (y < 1 || y > 64)
			return E_DOMAIN;
		mask = y == 64 ? ~0ULL : (1ULL << y) - 1;
		put(r, (double)((id == ONES ? ~(unsigned long long)x : -(unsigned long long)x) & mask), a, a);
		return 0;
	}
	put(r, (double)(id == AND ? x & y : id == OR ? x | y : x ^ y), a, &a[1]);
	return 0;
}

/* factor(n): the prime factors of n >= 2 in ascending order. */
static int f_factor(EngCtx *c, Value *r, Value *a, int n)
{
	double x = a->re, p, f[64];
	int k = 0, i, e;
	if (a->kind != V_REAL || a->dim)
		return E_TYPE;
	if (x != floor(x) || x < 2 || x > 9007199254740992.0)
		return E_DOMAIN;
	for (p = 2; p * p <= x; p += p > 2 ? 2 : 1)
		while (fmod(x, p) == 0) {
			f[k++] = p;
			x /= p;
		}
	if (x > 1)
		f[k++] = x;
	if ((e = v_array(r, V_LIST, 1, k)))
		return e;
	for (i = 0; i < k; i++)
		r->item[i] = v_real(f[i]);
	return 0;
}

/* fround(x; d): x rounded to the nearest 1/d, shown as a fraction. */
static int f_fround(EngCtx *c, Value *r, Value *a, int n)
{
	double d = a[1].re;
	if (a[1].dim)
		return E_UNITS;
	if (d != floor(d) || d < 1 || d > 1e6)
		return E_DOMAIN;
	*r = v_real(round(a->re * d) / d);
	r->hint = H_FRAC;
	return 0;
}

static const EngFunc funcs[] = {
	{ "and", AND, 2, 2, 0, f_bits },
	{ "or", OR, 2, 2, 0, f_bits },
	{ "xor", XOR, 2, 2, 0, f_bits },
	{ "fround", FROUND, 2, 2, F_UNITS, f_fround },
	{ "factor", FACTOR, 1, 1, F_STRUCT, f_factor },
	{ "ones", ONES, 2, 2, 0, f_bits },
	{ "twos", TWOS, 2, 2, 0, f_bits },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_prog_module = { funcs, p_binop, p_unop, NULL };
