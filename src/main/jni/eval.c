/* eval.c - evaluation of expression trees, operators and function calls. */
#include <complex.h>
#include <math.h>
#include <string.h>
#include "ast.h"

double eng_to_rad(double x)
{
	return eng_set.degrees ? x * (M_PI / 180) : x;
}

double eng_from_rad(double x)
{
	return eng_set.degrees ? x * (180 / M_PI) : x;
}

/* Sine and cosine of an angle in the current unit; exact at multiples
 * of 30 and 45 degrees in degree mode. */
void eng_sincos(double a, double *s, double *c)
{
	double r, t, st, ct;
	int q;
	if (!eng_set.degrees) {
		*s = sin(a);
		*c = cos(a);
		return;
	}
	r = fmod(a, 360);
	if (r < 0)
		r += 360;
	q = (int)(r / 90);
	t = r - 90 * q;
	if (t == 0)
		st = 0, ct = 1;
	else if (t == 30)
		st = 0.5, ct = sqrt(3) / 2;
	else if (t == 45)
		st = ct = M_SQRT1_2;
	else if (t == 60)
		st = sqrt(3) / 2, ct = 0.5;
	else
		st = sin(t * (M_PI / 180)), ct = cos(t * (M_PI / 180));
	*s = q == 0 ? st : q == 1 ? ct : q == 2 ? -st : -ct;
	*c = q == 0 ? ct : q == 1 ? -st : q == 2 ? -ct : st;
}

/* Integer power by squaring, exact for small complex integers. */
static double complex ipow(double complex z, long n)
{
	double complex r = 1;
	int neg = n < 0;
	for (n = neg ? -n : n; n; n >>= 1, z *= z)
		if (n & 1)
			r *= z;
	return neg ? 1 / r : r;
}

static int cplx_binop(int op, double complex x, double complex y, Value *r)
{
	double complex z;
	switch (op) {
	case OP_ADD: z = x + y; break;
	case OP_SUB: z = x - y; break;
	case OP_MUL: z = x * y; break;
	case OP_DIV:
		if (y == 0)
			return E_DIV0;
		z = x / y;
		break;
	case OP_POW:
		if (x == 0 && creal(y) < 0)
			return E_DIV0;
		if (cimag(y) == 0 && creal(y) == floor(creal(y)) && fabs(creal(y)) <= 64)
			z = ipow(x, (long)creal(y));
		else
			z = x == 0 ? 0 : cpow(x, y);
		break;
	case OP_EQ: z = x == y; break;
	case OP_NEQ: z = x != y; break;
	default: return E_TYPE;
	}
	*r = cimag(z) == 0 ? v_real(creal(z)) : v_cplx(creal(z), cimag(z));
	return 0;
}

static int num_binop(int op, const Value *a, const Value *b, Value *r)
{
	double x = a->re, y = b->re, z = 0, d;
	int dim = a->dim, cx = a->kind == V_CPLX || b->kind == V_CPLX, e;
	switch (op) {
	case OP_MUL: dim += b->dim; break;
	case OP_DIV: dim -= b->dim; break;
	case OP_POW:
		if (b->dim)
			return E_UNITS;
		d = a->dim * y;
		if (a->dim && (cx || d != floor(d)))
			return E_UNITS;
		dim = (int)d;
		break;
	case OP_ADD: case OP_SUB: case OP_EQ: case OP_NEQ:
	case OP_LT: case OP_LE: case OP_GT: case OP_GE:
		if (a->dim != b->dim)
			return E_UNITS;
		break;
	default:
		return E_DECLINE;
	}
	if (dim < 0 || dim > 3 || (cx && dim))
		return E_UNITS;
	if (op >= OP_EQ)
		dim = 0;
	if (cx || (op == OP_POW && x < 0 && y != floor(y) && eng_set.complex_ok)) {
		if ((e = cplx_binop(op, a->re + a->im * I, b->re + b->im * I, r)))
			return e;
	} else {
		switch (op) {
		case OP_ADD: z = x + y; break;
		case OP_SUB: z = x - y; break;
		case OP_MUL: z = x * y; break;
		case OP_DIV:
			if (y == 0)
				return E_DIV0;
			z = x / y;
			break;
		case OP_POW:
			if (x == 0 && y < 0)
				return E_DIV0;
			z = pow(x, y);
			if (isnan(z))
				return E_DOMAIN;
			break;
		case OP_EQ: z = x == y; break;
		case OP_NEQ: z = x != y; break;
		case OP_LT: z = x < y; break;
		case OP_LE: z = x <= y; break;
		case OP_GT: z = x > y; break;
		case OP_GE: z = x >= y; break;
		}
		*r = v_real(z);
	}
	if (!isfinite(r->re) || !isfinite(r->im))
		return E_OVERFLOW;
	r->dim = dim;
	if (op < OP_EQ) {
		if (op != OP_POW || y == floor(y))
			r->hint = a->hint | b->hint;
		r->polar = a->kind == V_CPLX ? a->polar : b->polar;
	}
	return 0;
}

/* Dates: date ± days, date - date, comparisons. */
static int date_binop(int op, const Value *a, const Value *b, Value *r)
{
	Value x = *a, y = *b;
	int da = a->kind == V_DATE, db = b->kind == V_DATE, e;
	if ((!da && x.kind != V_REAL) || (!db && y.kind != V_REAL) || x.dim || y.dim
	    || (op == OP_ADD && da && db) || (op == OP_SUB && db && !da)
	    || (op > OP_SUB && !(da && db)) || op < OP_ADD)
		return E_TYPE;
	x.kind = y.kind = V_REAL;
	if ((e = num_binop(op, &x, &y, r)))
		return e == E_DECLINE ? E_TYPE : e;
	if (op <= OP_SUB && da != db)
		r->kind = V_DATE;
	return 0;
}

static int hooks(int op, const Value *a, const Value *b, Value *r)
{
	const EngModule *const *m;
	int e;
	for (m = eng_modules; *m; m++) {
		e = b ? ((*m)->binop ? (*m)->binop(op, a, b, r) : E_DECLINE)
		      : ((*m)->unop ? (*m)->unop(op, a, r) : E_DECLINE);
		if (e != E_DECLINE)
			return e;
	}
	return E_DECLINE;
}

int eng_binop(int op, const Value *a, const Value *b, Value *res)
{
	int e = E_DECLINE;
	*res = v_real(0);
	if (v_is_num(a) && v_is_num(b))
		e = num_binop(op, a, b, res);
	else if (a->kind == V_DATE || b->kind == V_DATE)
		e = date_binop(op, a, b, res);
	else if (a->kind == V_STR && b->kind == V_STR && (op == OP_EQ || op == OP_NEQ)) {
		*res = v_real((strcmp(a->str, b->str) == 0) == (op == OP_EQ));
		e = 0;
	}
	if (e == E_DECLINE && (e = hooks(op, a, b, res)) == E_DECLINE)
		e = v_is_num(a) && v_is_num(b) ? E_NOTAVAIL : E_TYPE;
	if (e)
		v_free(res);
	return e;
}

int eng_unop(int op, const Value *a, Value *res)
{
	int e;
	*res = v_real(0);
	if (v_is_num(a) && (op == OP_NEG || op == OP_POS)) {
		*res = *a;
		if (op == OP_NEG) {
			res->re = -a->re + 0.0;
			res->im = -a->im + 0.0;
		}
		return 0;
	}
	if ((e = hooks(op, a, NULL, res)) == E_DECLINE)
		e = v_is_num(a) ? E_NOTAVAIL : E_TYPE;
	if (e)
		v_free(res);
	return e;
}

static int is_array(const Value *v)
{
	return v->kind == V_LIST || v->kind == V_MAT;
}

static int call_values(EngCtx *c, const EngFunc *f, Value *a, int n, Value *r);

/* Applies a scalar function to each element of its list/matrix arguments. */
static int map(EngCtx *c, const EngFunc *f, Value *a, int n, const Value *shape, Value *r)
{
	Value el[8];
	int i, j, e, cnt = shape->rows * shape->cols;
	if (n > 8)
		return E_ARGS;
	for (i = 0; i < n; i++)
		if (is_array(&a[i]) && (a[i].rows != shape->rows || a[i].cols != shape->cols))
			return E_TYPE;
	if ((e = v_array(r, shape->kind, shape->rows, shape->cols)))
		return e;
	for (j = 0; j < cnt; j++) {
		for (i = 0; i < n; i++)
			el[i] = is_array(&a[i]) ? a[i].item[j] : a[i];
		if ((e = call_values(c, f, el, n, &r->item[j])))
			return e;
	}
	return 0;
}

static int call_values(EngCtx *c, const EngFunc *f, Value *a, int n, Value *r)
{
	const EngFunc *saved = c->fn;
	int i, e;
	*r = v_real(0);
	if (!(f->flags & F_STRUCT))
		for (i = 0; i < n; i++) {
			if (is_array(&a[i]))
				return map(c, f, a, n, &a[i], r);
			if (!v_is_num(&a[i]) || (a[i].kind == V_CPLX && !(f->flags & F_CPLX)))
				return E_TYPE;
			if (a[i].dim && !(f->flags & (F_UNITS | F_DIMOK)))
				return E_UNITS;
		}
	c->fn = f;
	e = f->fn(c, r, a, n);
	c->fn = saved;
	if (e)
		return e;
	if (v_is_num(r) && (!isfinite(r->re) || !isfinite(r->im)))
		return E_OVERFLOW;
	if ((f->flags & F_UNITS) && n)
		r->dim = a[0].dim;
	if ((f->flags & F_HINT) && n) {
		r->hint = a[0].hint;
		r->radix = a[0].radix;
	}
	return 0;
}

static int eval_call(EngCtx *c, const Node *x, Value *r)
{
	Value a[16];
	const Node *saved = c->node;
	int i, e = 0;
	if (x->n > 16)
		return E_ARGS;
	c->node = x;
	if (x->fn->flags & F_LAZY) {
		const EngFunc *f = c->fn;
		c->fn = x->fn;
		e = x->fn->fn(c, r, NULL, x->n);
		c->fn = f;
	} else {
		for (i = 0; i < x->n && !e; i++)
			e = eng_eval_node(c, x->kid[i], &a[i]);
		if (!e)
			e = call_values(c, x->fn, a, x->n, r);
		while (i > 0)
			v_free(&a[--i]);
	}
	c->node = saved;
	return e;
}

/* a ± b% is a ± a·b/100. */
static int percent(EngCtx *c, const Node *x, Value *r)
{
	Value a, b, t, u, h = v_real(100);
	int e;
	if ((e = eng_eval_node(c, x->kid[0], &a)))
		return e;
	if (!(e = eng_eval_node(c, x->kid[1]->kid[0], &b))) {
		if (!(e = eng_binop(OP_MUL, &a, &b, &t))) {
			if (!(e = eng_binop(OP_DIV, &t, &h, &u))) {
				e = eng_binop(x->op, &a, &u, r);
				v_free(&u);
			}
			v_free(&t);
		}
		v_free(&b);
	}
	v_free(&a);
	return e;
}

static int eval_array(EngCtx *c, const Node *x, Value *r)
{
	int i, e;
	if ((e = v_array(r, x->op, x->rows, x->cols)))
		return e;
	for (i = 0; i < x->n; i++) {
		if ((e = eng_eval_node(c, x->kid[i], &r->item[i])))
			return e;
		if (is_array(&r->item[i]))
			return E_TYPE;
	}
	return 0;
}

/* (a;b), (r@angle), a°, a_h: their operands are plain reals. */
static int eval_special(EngCtx *c, const Node *x, Value *r)
{
	Value a, b = v_real(0);
	double s, co;
	int e;
	if ((e = eng_eval_node(c, x->kid[0], &a)))
		return e;
	if (x->n > 1 && (e = eng_eval_node(c, x->kid[1], &b))) {
		v_free(&a);
		return e;
	}
	if (a.kind != V_REAL || b.kind != V_REAL || (x->type != N_RADIX && (a.dim || b.dim))) {
		e = a.dim || b.dim ? E_UNITS : E_TYPE;
	} else if (x->type == N_CPLX) {
		*r = v_cplx(a.re, b.re);
	} else if (x->type == N_POLAR) {
		eng_sincos(b.re, &s, &co);
		*r = v_cplx(a.re * co, a.re * s);
		r->polar = 1;
	} else if (x->type == N_DEG) {
		*r = v_real(eng_set.degrees ? a.re : a.re * (M_PI / 180));
	} else {
		*r = a;
		r->radix = x->op;
	}
	v_free(&a);
	v_free(&b);
	return e;
}

int eng_eval_node(EngCtx *c, const Node *x, Value *r)
{
	Value a, b;
	int e;
	*r = v_real(0);
	switch (x->type) {
	case N_LIT:
		e = v_copy(r, &x->val);
		break;
	case N_VAR:
		e = c->lookup ? c->lookup(c->ud, c->e->names[x->var], r) : E_UNKNOWN;
		break;
	case N_UN:
		if (!(e = eng_eval_node(c, x->kid[0], &a))) {
			e = eng_unop(x->op, &a, r);
			v_free(&a);
		}
		break;
	case N_BIN:
		if ((x->op == OP_ADD || x->op == OP_SUB) && x->kid[1]->type == N_CALL
		    && x->kid[1]->fn->id == 69) {
			e = percent(c, x, r);
			break;
		}
		if ((e = eng_eval_node(c, x->kid[0], &a)))
			break;
		if (!(e = eng_eval_node(c, x->kid[1], &b))) {
			e = eng_binop(x->op, &a, &b, r);
			v_free(&b);
		}
		v_free(&a);
		break;
	case N_CALL:
		e = eval_call(c, x, r);
		break;
	case N_ARRAY:
		e = eval_array(c, x, r);
		break;
	default:
		e = eval_special(c, x, r);
		break;
	}
	if (e) {
		v_free(r);
		if (!c->err->code) {
			c->err->code = e;
			c->err->pos = x->pos;
		}
	}
	return e;
}

int eng_eval(const EngExpr *e, EngLookup lookup, void *ud, Value *res, EngErr *err)
{
	EngCtx c = { e, NULL, NULL, lookup, ud, err };
	int i;
	err->code = 0;
	err->pos = -1;
	*res = v_real(0);
	for (i = 0; i < e->nstmt; i++) {
		v_free(res);
		if (eng_eval_node(&c, e->stmt[i], res))
			return err->code;
	}
	return 0;
}

int eng_evaluate(const char *src, EngLookup lookup, void *ud, Value *res, EngErr *err)
{
	EngExpr *e;
	*res = v_real(0);
	if (eng_parse(src, &e, err))
		return err->code;
	eng_eval(e, lookup, ud, res, err);
	eng_free(e);
	return err->code;
}

int eng_read(const char *text, Value *v)
{
	EngErr err;
	return eng_evaluate(text, NULL, NULL, v, &err);
}

int eng_call(const EngFunc *f, Value *arg, int n, Value *res)
{
	EngErr err = { 0, -1 };
	EngExpr e;
	EngCtx c = { &e, NULL, NULL, NULL, NULL, &err };
	Node *x;
	int i;
	memset(&e, 0, sizeof e);
	*res = v_real(0);
	if (!(f->flags & F_LAZY)) {
		if ((i = call_values(&c, f, arg, n, res)))
			v_free(res);
		return i;
	}
	/* lazy functions read their arguments from literal nodes */
	if (!(x = node_new(N_CALL, 0, n)))
		return E_NOMEM;
	x->fn = f;
	for (i = 0; i < n; i++)
		if (!(x->kid[i] = node_new(N_LIT, 0, 0)) || v_copy(&x->kid[i]->val, &arg[i])) {
			node_free(x);
			return E_NOMEM;
		}
	eng_eval_node(&c, x, res);
	node_free(x);
	return err.code;
}

const EngFunc *eng_ctx_func(EngCtx *c)
{
	return c->fn;
}

int eng_arg(EngCtx *c, int i, Value *out)
{
	return eng_eval_node(c, c->node->kid[i], out);
}

const char *eng_arg_name(EngCtx *c, int i)
{
	const Node *k = c->node->kid[i];
	return k->type == N_VAR ? c->e->names[k->var] : NULL;
}

int eng_ctx_lookup(EngCtx *c, const char *name, Value *out)
{
	*out = v_real(0);
	return c->lookup ? c->lookup(c->ud, name, out) : E_UNKNOWN;
}
