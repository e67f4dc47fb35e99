/* funcs.c - core functions: arithmetic, algebraic, trigonometric and
 * hyperbolic keypads. Ids are FuncId ordinals. */
#include <complex.h>
#include <math.h>
#include <stdlib.h>
#include "engine.h"

enum {
	ABS = 2, SQRT = 4, RADIANS, DEGREES, ACOS, ASIN, ATAN, COS, SIN, TAN, COSH,
	SINH, TANH, ACOSH, ASINH, ATANH, EXP, LN, LOG, CEIL = 23, FLOOR, ROUND,
	MOD = 27, ROOT, IPART = 35, FPART, GCD = 39, LCM, FACT, COMB, PERM, RAND,
	RANDINT, DEGS = 57, DMS = 59, NORMS = 63, INVNORM, SQUARED = 66, RECIP,
	ALOG, PCT, PCT2, COT = 72, SEC, CSC
};

static int id_of(EngCtx *c)
{
	return eng_ctx_func(c)->id;
}

static void set_num(Value *r, double complex w)
{
	*r = cimag(w) == 0 ? v_real(creal(w)) : v_cplx(creal(w), cimag(w));
}

/* Complex versions; angles follow the angle mode. */
static int cmath(int id, double complex z, Value *r)
{
	double k = eng_set.degrees ? M_PI / 180 : 1;
	double complex w;
	if ((id == LN || id == LOG) && z == 0)
		return E_DOMAIN;
	switch (id) {
	case ABS: w = cabs(z); break;
	case SQRT: w = csqrt(z); break;
	case EXP: w = cexp(z); break;
	case LN: w = clog(z); break;
	case LOG: w = clog(z) / M_LN10; break;
	case ALOG: w = cexp(z * M_LN10); break;
	case SIN: w = csin(z * k); break;
	case COS: w = ccos(z * k); break;
	case TAN: w = ctan(z * k); break;
	case ASIN: w = casin(z) / k; break;
	case ACOS: w = cacos(z) / k; break;
	case ATAN: w = catan(z) / k; break;
	case SINH: w = csinh(z); break;
	case COSH: w = ccosh(z); break;
	case TANH: w = ctanh(z); break;
	case ASINH: w = casinh(z); break;
	case ACOSH: w = cacosh(z); break;
	case ATANH: w = catanh(z); break;
	default: return E_TYPE;
	}
	set_num(r, w);
	return 0;
}

/* D.MMSS to decimal degrees, and back. */
static double from_dms(double x)
{
	double v = fabs(x), d = floor(v), m = floor((v - d) * 100 + 1e-9);
	double s = round(((v - d) * 100 - m) * 100 * 1e6) / 1e6;
	return copysign(d + m / 60 + s / 3600, x);
}

static double to_dms(double x)
{
	double v = fabs(x), d = floor(v), mm = (v - d) * 60, m = floor(mm + 1e-9);
	double s = round((mm - m) * 60 * 1e6) / 1e6;
	if (s >= 60)
		s -= 60, m++;
	if (m >= 60)
		m -= 60, d++;
	return copysign(d + m / 100 + s / 10000, x);
}

/* One-argument functions of a real or complex number. */
static int f_math(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), i;
	double x = a->re, y = 0, s, co;
	if (a->kind == V_CPLX)
		return cmath(id, a->re + a->im * I, r);
	switch (id) {
	case SIN: case COS: case TAN: case SEC: case CSC: case COT:
		eng_sincos(x, &s, &co);
		y = id == SIN ? s : id == COS ? co : id == TAN ? s / co
		  : id == SEC ? 1 / co : id == CSC ? 1 / s : co / s;
		if (!isfinite(y))
			return E_DOMAIN;
		break;
	case ASIN: y = asin(x); break;
	case ACOS: y = acos(x); break;
	case ATAN: y = atan(x); break;
	case SINH: y = sinh(x); break;
	case COSH: y = cosh(x); break;
	case TANH: y = tanh(x); break;
	case ASINH: y = asinh(x); break;
	case ACOSH: y = acosh(x); break;
	case ATANH: y = atanh(x); break;
	case EXP: y = exp(x); break;
	case LN: y = log(x); break;
	case LOG: y = log10(x); break;
	case ALOG: y = pow(10, x); break;
	case ABS: y = fabs(x); break;
	case CEIL: y = ceil(x); break;
	case FLOOR: y = floor(x); break;
	case IPART: y = trunc(x); break;
	case FPART: y = x - trunc(x); break;
	case RADIANS: y = x * (M_PI / 180); break;
	case DEGREES: y = x * (180 / M_PI); break;
	case NORMS: y = 0.5 * erfc(-x / M_SQRT2); break;
	case DEGS: y = from_dms(x); break;
	case DMS: y = to_dms(x); break;
	case FACT:
		if (x < 0 && x == floor(x))
			return E_DOMAIN;
		if (x != floor(x) || x > 170)
			y = tgamma(x + 1);
		else
			for (y = 1, i = 2; i <= x; i++)
				y *= i;
		break;
	}
	if (isnan(y))
		return eng_set.complex_ok && (eng_ctx_func(c)->flags & F_CPLX) ? cmath(id, x, r) : E_DOMAIN;
	if (isinf(y))
		return id == LN || id == LOG || id == ATANH ? E_DOMAIN : E_OVERFLOW;
	if (id >= ACOS && id <= ATAN) {
		y = eng_from_rad(y);
		if (eng_set.degrees && fabs(y - nearbyint(y)) < 1e-9)
			y = nearbyint(y);
	}
	*r = v_real(y);
	return 0;
}

static int f_sqrt(EngCtx *c, Value *r, Value *a, int n)
{
	if (a->dim % 2)
		return E_UNITS;
	if (a->kind == V_CPLX || (a->re < 0 && eng_set.complex_ok))
		return cmath(SQRT, a->re + a->im * I, r);
	if (a->re < 0)
		return E_DOMAIN;
	*r = v_real(sqrt(a->re));
	r->dim = a->dim / 2;
	return 0;
}

/* root(x; n): the n-th root of x. */
static int f_root(EngCtx *c, Value *r, Value *a, int n)
{
	double x = a[0].re, k = a[1].re, d = a[0].dim / k, y;
	if (a[1].kind == V_CPLX || a[1].dim)
		return a[1].dim ? E_UNITS : E_TYPE;
	if (k == 0)
		return E_DOMAIN;
	if (d != floor(d))
		return E_UNITS;
	if (a[0].kind == V_CPLX || (x < 0 && (k != floor(k) || fmod(k, 2) == 0))) {
		if (a[0].kind != V_CPLX && !eng_set.complex_ok)
			return E_DOMAIN;
		set_num(r, cpow(x + a[0].im * I, 1 / k));
		return 0;
	}
	y = copysign(k == 3 ? cbrt(fabs(x)) : pow(fabs(x), 1 / k), x);
	if (pow(nearbyint(y), k) == x)
		y = nearbyint(y);
	*r = v_real(y);
	r->dim = (int)d;
	return 0;
}

/* round(x[; places]) */
static int f_round(EngCtx *c, Value *r, Value *a, int n)
{
	double p = pow(10, n > 1 ? trunc(a[1].re) : 0), x = a->re;
	*r = v_real(fabs(x * p) < 4.5e15 ? round(x * p) / p : x);
	return 0;
}

/* mod(a; b) takes the sign of b. */
static int f_mod(EngCtx *c, Value *r, Value *a, int n)
{
	double y;
	if (a[1].dim != a[0].dim)
		return E_UNITS;
	if (a[1].re == 0)
		return E_DIV0;
	y = fmod(a[0].re, a[1].re);
	if (y != 0 && (y < 0) != (a[1].re < 0))
		y += a[1].re;
	*r = v_real(y);
	return 0;
}

/* gcd, lcm, comb, perm of two integers. */
static int f_int2(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c);
	double x = a[0].re, k = a[1].re, y = 1, t, m, i;
	if (x != floor(x) || k != floor(k))
		return E_DOMAIN;
	if (id == GCD || id == LCM) {
		x = fabs(x);
		k = fabs(k);
		for (t = x, m = k; m;) {
			y = fmod(t, m);
			t = m;
			m = y;
		}
		y = id == GCD ? t : t ? x / t * k : 0;
	} else {
		if (x < 0 || k < 0 || k > x)
			return E_DOMAIN;
		if (id == COMB && k > x - k)
			k = x - k;
		for (i = 1; i <= k && isfinite(y); i++)
			y = id == PERM ? y * (x - i + 1) : y * (x - k + i) / i;
	}
	*r = v_real(y);
	return 0;
}

/* rand() in [0, 1); randInt(a; b) an integer in [a, b]. */
static int f_rand(EngCtx *c, Value *r, Value *a, int n)
{
	double u = random() / 2147483648.0, lo, hi;
	if (n) {
		lo = ceil(fmin(a[0].re, a[1].re));
		hi = floor(fmax(a[0].re, a[1].re));
		if (lo > hi)
			return E_DOMAIN;
		u = lo + floor(u * (hi - lo + 1));
	}
	*r = v_real(u);
	return 0;
}

/* invNorm(p[; mean[; sd]]) by bisection of the normal distribution. */
static int f_invnorm(EngCtx *c, Value *r, Value *a, int n)
{
	double p = a[0].re, mu = n > 1 ? a[1].re : 0, sd = n > 2 ? a[2].re : 1;
	double lo = -40, hi = 40, m;
	int i;
	if (p <= 0 || p >= 1 || sd <= 0)
		return E_DOMAIN;
	for (i = 0; i < 100; i++) {
		m = (lo + hi) / 2;
		if (m == lo || m == hi)
			break;
		if (0.5 * erfc(-m / M_SQRT2) < p)
			lo = m;
		else
			hi = m;
	}
	m = (lo + hi) / 2;
	*r = v_real(mu + sd * (fabs(m) < 1e-15 ? 0 : m));
	return 0;
}

/* x², 1/x, x% and y·x% through the operators, so every value kind works. */
static int f_arith(EngCtx *c, Value *r, Value *a, int n)
{
	int id = id_of(c), e;
	Value k = v_real(id == SQUARED ? 2 : id == RECIP ? 1 : 100), t;
	if (id == SQUARED)
		return eng_binop(OP_POW, a, &k, r);
	if (id == RECIP)
		return eng_binop(OP_DIV, &k, a, r);
	if (id == PCT)
		return eng_binop(OP_DIV, a, &k, r);
	if ((e = eng_binop(OP_MUL, &a[0], &a[1], &t)))
		return e;
	e = eng_binop(OP_DIV, &t, &k, r);
	v_free(&t);
	return e;
}

#define TRIG F_CPLX
#define KEEP (F_UNITS | F_HINT)
#define ANY (F_STRUCT | F_CPLX | F_DIMOK)

static const EngFunc funcs[] = {
	{ "abs", ABS, 1, 1, KEEP | F_CPLX, f_math },
	{ "sqrt", SQRT, 1, 1, F_DIMOK | F_CPLX, f_sqrt },
	{ "radians", RADIANS, 1, 1, 0, f_math },
	{ "degrees", DEGREES, 1, 1, 0, f_math },
	{ "acos", ACOS, 1, 1, TRIG, f_math },
	{ "asin", ASIN, 1, 1, TRIG, f_math },
	{ "atan", ATAN, 1, 1, TRIG, f_math },
	{ "cos", COS, 1, 1, TRIG, f_math },
	{ "sin", SIN, 1, 1, TRIG, f_math },
	{ "tan", TAN, 1, 1, TRIG, f_math },
	{ "cosh", COSH, 1, 1, TRIG, f_math },
	{ "sinh", SINH, 1, 1, TRIG, f_math },
	{ "tanh", TANH, 1, 1, TRIG, f_math },
	{ "acosh", ACOSH, 1, 1, TRIG, f_math },
	{ "asinh", ASINH, 1, 1, TRIG, f_math },
	{ "atanh", ATANH, 1, 1, TRIG, f_math },
	{ "exp", EXP, 1, 1, TRIG, f_math },
	{ "ln", LN, 1, 1, TRIG, f_math },
	{ "log", LOG, 1, 1, TRIG, f_math },
	{ "ceil", CEIL, 1, 1, KEEP, f_math },
	{ "floor", FLOOR, 1, 1, KEEP, f_math },
	{ "round", ROUND, 1, 2, KEEP, f_round },
	{ "mod", MOD, 2, 2, KEEP, f_mod },
	{ "root", ROOT, 2, 2, F_DIMOK | F_CPLX, f_root },
	{ "ipart", IPART, 1, 1, KEEP, f_math },
	{ "fpart", FPART, 1, 1, KEEP, f_math },
	{ "gcd", GCD, 2, 2, 0, f_int2 },
	{ "lcm", LCM, 2, 2, 0, f_int2 },
	{ "fact", FACT, 1, 1, 0, f_math },
	{ "comb", COMB, 2, 2, 0, f_int2 },
	{ "perm", PERM, 2, 2, 0, f_int2 },
	{ "rand", RAND, 0, 0, 0, f_rand },
	{ "randInt", RANDINT, 2, 2, 0, f_rand },
	{ "degs", DEGS, 1, 1, 0, f_math },
	{ "dms", DMS, 1, 1, 0, f_math },
	{ "normSDist", NORMS, 1, 1, 0, f_math },
	{ "invNorm", INVNORM, 1, 3, 0, f_invnorm },
	{ NULL, SQUARED, 1, 1, ANY, f_arith },
	{ NULL, RECIP, 1, 1, ANY, f_arith },
	{ "alog", ALOG, 1, 1, TRIG, f_math },
	{ NULL, PCT, 1, 1, ANY, f_arith },
	{ NULL, PCT2, 2, 2, ANY, f_arith },
	{ "cot", COT, 1, 1, 0, f_math },
	{ "sec", SEC, 1, 1, 0, f_math },
	{ "csc", CSC, 1, 1, 0, f_math },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_core_module = { funcs, NULL, NULL, NULL };
