/* solve.c - the template side: variable lists, Solve (evaluate or solve an
 * equation for the target row), table text, and the template functions
 * if, today and ddays. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "ast.h"

static int cal_mode; /* day count of ddays: 0 Actual, 1 30/360, 2 Actual/360, 3 Actual/365 */

/* ---- dates ---- */

static double days_of(long y, long m, long d)
{
	long a = (14 - m) / 12, yy = y + 4800 - a, mm = m + 12 * a - 3;
	return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045 - 2440588;
}

static void civil(double days, long *y, long *m, long *d)
{
	long a = (long)floor(days) + 2440588 + 32044, b = (4 * a + 3) / 146097;
	long c = a - 146097 * b / 4, dd = (4 * c + 3) / 1461, e = c - 1461 * dd / 4;
	long mm = (5 * e + 2) / 153;
	*d = e - (153 * mm + 2) / 5 + 1;
	*m = mm + 3 - 12 * (mm / 10);
	*y = 100 * b + dd - 4800 + mm / 10;
}

static Value today(void)
{
	time_t t = time(NULL);
	struct tm tm;
	localtime_r(&t, &tm);
	return v_date(days_of(tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday));
}

static int f_today(EngCtx *c, Value *r, Value *a, int n)
{
	*r = today();
	return 0;
}

/* ddays(from; to): days between two dates by the calendar mode; 30/360
 * counts 30-day months, the other modes count actual days. */
static int f_ddays(EngCtx *c, Value *r, Value *a, int n)
{
	long y1, m1, d1, y2, m2, d2;
	if (a[0].kind != V_DATE || a[1].kind != V_DATE)
		return E_TYPE;
	if (cal_mode != 1) {
		*r = v_real(a[1].re - a[0].re);
		return 0;
	}
	civil(a[0].re, &y1, &m1, &d1);
	civil(a[1].re, &y2, &m2, &d2);
	if (d1 == 31)
		d1 = 30;
	if (d2 == 31 && d1 == 30)
		d2 = 30;
	*r = v_real((y2 - y1) * 360 + (m2 - m1) * 30 + d2 - d1);
	return 0;
}

/* if(cond; a; b): only the chosen branch is evaluated. */
static int f_if(EngCtx *c, Value *r, Value *a, int n)
{
	Value t;
	int e = eng_arg(c, 0, &t), yes = t.re != 0 || t.im != 0;
	if (!e && !v_is_num(&t))
		e = E_TYPE;
	v_free(&t);
	return e ? e : eng_arg(c, yes ? 1 : 2, r);
}

static const EngFunc funcs[] = {
	{ "if", 29, 3, 3, F_LAZY, f_if },
	{ "today", 50, 0, 0, 0, f_today },
	{ "ddays", 51, 2, 2, F_STRUCT, f_ddays },
	{ NULL, 0, 0, 0, 0, NULL }
};

const EngModule eng_tmpl_module = { funcs, NULL, NULL, NULL };

/* ---- tables ---- */

static int end_row(int *col, int *rows, int *cols)
{
	if (!*rows)
		*cols = *col;
	else if (*col != *cols)
		return E_SYNTAX;
	++*rows;
	*col = 0;
	return 0;
}

int eng_read_table(const char *t, int nc, Value *out)
{
	Value *cell = NULL, *more;
	char *txt;
	size_t len;
	int n = 0, rows = 0, cols = 0, col = 0, semi = 0, brk = 0, e = 0, i;
	for (*out = v_real(0); !e; t++) {
		if (*t == ';') {
			e = !col || semi ? E_SYNTAX : 0;
			semi = 1;
			brk = 0;
		} else if (*t == ' ' || *t == '\t' || *t == '\r' || *t == '\n' || !*t) {
			if (semi && (*t == '\n' || !*t))
				e = E_SYNTAX;
			else if (col && !semi)
				brk = 1;
			if (!*t)
				break;
		} else {
			if (brk && (e = end_row(&col, &rows, &cols)))
				break;
			len = strcspn(t, " \t\r\n;");
			if (!(more = realloc(cell, (n + 1) * sizeof *cell)) || !(txt = malloc(len + 1))) {
				cell = more ? more : cell;
				e = E_NOMEM;
				break;
			}
			cell = more;
			memcpy(txt, t, len);
			txt[len] = 0;
			e = eng_read(txt, &cell[n++]);
			if (!e && (cell[n - 1].kind == V_LIST || cell[n - 1].kind == V_MAT))
				e = E_TYPE;
			free(txt);
			t += len - 1;
			col++;
			semi = brk = 0;
		}
	}
	if (!e && col)
		e = end_row(&col, &rows, &cols);
	if (!e && (!rows || ((nc == 1 || nc == 2) && cols != nc) || (nc == 4 && cols < 2)))
		e = E_SYNTAX;
	if (!e && !(e = v_array(out, V_MAT, rows, cols)))
		memcpy(out->item, cell, n * sizeof *cell), n = 0;
	for (i = 0; i < n; i++)
		v_free(&cell[i]);
	free(cell);
	return e;
}

static char *error_text(const char *what, const char *name)
{
	Buf b = { 0 };
	buf_puts(&b, "Error: ");
	buf_puts(&b, what);
	buf_puts(&b, name);
	return buf_take(&b);
}

char *eng_table_text(const char *text, int nc)
{
	Value v;
	char *s;
	int e;
	if (!text[strspn(text, " \t\r\n")])
		return calloc(1, 1);
	if ((e = eng_read_table(text, nc, &v)))
		return error_text(eng_errmsg(e), "");
	s = eng_print(&v);
	v_free(&v);
	return s;
}

/* ---- variables ---- */

char *eng_vars_text(const char *expr)
{
	EngExpr *e;
	EngErr err;
	Buf b = { 0 };
	int i;
	if (!eng_parse(expr, &e, &err)) {
		for (i = 0; i < eng_var_count(e); i++) {
			buf_puts(&b, i ? "::" : "");
			buf_puts(&b, eng_var_name(e, i));
		}
		eng_free(e);
	}
	return buf_take(&b);
}

/* ---- Solve ---- */

typedef struct {
	char *name; /* points into the input */
	Value v;
	int missing; /* 'null': the value is not available */
} Var;

typedef struct {
	Var *var;
	int n, units, trying;
	const char *target, *missing;
	Value trial; /* the target's value while solving */
	const EngExpr *e;
	const Node *eq;
	EngErr err;
} Scope;

/* Drops the length dimension: without useUnits a unit is a factor only. */
static void plain(Value *v)
{
	int i;
	v->dim = 0;
	for (i = 0; v->item && i < v->rows * v->cols; i++)
		plain(&v->item[i]);
}

static void plain_tree(Node *x)
{
	int i;
	if (x->type == N_LIT)
		plain(&x->val);
	for (i = 0; i < x->n; i++)
		plain_tree(x->kid[i]);
}

/* The last assignment of name wins. */
static Var *find(Scope *s, const char *name)
{
	int i = s->n;
	while (i-- > 0)
		if (!strcmp(s->var[i].name, name))
			return &s->var[i];
	return NULL;
}

static int lookup(void *ud, const char *name, Value *out)
{
	Scope *s = ud;
	Var *v;
	int e;
	if (s->trying && !strcmp(name, s->target))
		return v_copy(out, &s->trial);
	if (!(v = find(s, name)))
		return E_UNKNOWN;
	if (v->missing) {
		s->missing = v->name;
		return E_NOTAVAIL;
	}
	if ((e = v_copy(out, &v->v)))
		return e;
	if (!s->units)
		plain(out);
	return 0;
}

/* An assignment value: engine text, '' (an empty date: today), 'null'
 * (no value), table text, or else raw text. */
static int add_var(Scope *s, char *name, const char *t)
{
	Var *v = realloc(s->var, (s->n + 1) * sizeof *v);
	size_t len = strlen(name);
	if (!v)
		return E_NOMEM;
	s->var = v;
	v += s->n++;
	v->name = name;
	v->missing = !strcmp(t, "'null'");
	v->v = v_real(0);
	if (!strcmp(t, "''"))
		v->v = today();
	else if (!v->missing && eng_read(t, &v->v) && eng_read_table(t, 0, &v->v))
		return v_str(&v->v, t, strlen(t));
	/* precision code 1 (float) or 0 (app setting) arrive as -1 and -2 */
	if (len > 9 && !strcmp(name + len - 9, "decplaces") && v->v.kind == V_REAL && v->v.re < 0)
		v->v.re = 15;
	return 0;
}

static int uses(const Node *x, const EngExpr *e, const char *name)
{
	int i;
	if (x->type == N_VAR && !strcmp(e->names[x->var], name))
		return 1;
	for (i = 0; i < x->n; i++)
		if (uses(x->kid[i], e, name))
			return 1;
	return 0;
}

static int eval(Scope *s, const Node *x, Value *r)
{
	EngCtx c = { s->e, NULL, NULL, lookup, s, &s->err };
	s->err.code = 0;
	s->err.pos = -1;
	return eng_eval_node(&c, x, r);
}

/* lhs - rhs at target value x; *scale is |lhs| + |rhs|. */
static int resid(Scope *s, double x, double *f, double *scale)
{
	Value l, r, d;
	int e;
	s->trial.re = x;
	if ((e = eval(s, s->eq->kid[0], &l)))
		return e;
	if (!(e = eval(s, s->eq->kid[1], &r))) {
		if (!(e = eng_binop(OP_SUB, &l, &r, &d))) {
			e = d.kind == V_REAL && (l.kind == V_REAL || l.kind == V_DATE) ? 0 : E_TYPE;
			*f = d.re;
			*scale = fabs(l.re) + fabs(r.re);
			v_free(&d);
		}
		v_free(&r);
	}
	v_free(&l);
	return e;
}

/* resid at x, stepping back towards x0 while the value is undefined. */
static int probe(Scope *s, double x0, double *x, double *f, double *scale)
{
	int i, e = 0;
	for (i = 0; i < 40; i++) {
		if (!isfinite(*x) || (e = resid(s, *x, f, scale)))
			*x = (*x + x0) / 2;
		else
			return 0;
	}
	return e ? e : E_DOMAIN;
}

/* Secant steps from the start value until the root is bracketed, then the
 * Illinois method with bisection. Returns 0 with the root in s->trial.re,
 * -1 if no root is found, or the error of the first evaluation. */
static int find_root(Scope *s)
{
	double a = s->trial.re, h = 1e-3 * fmax(fabs(a), 1), b, c, fa, fb, fc, sa, sb, tol, w = HUGE_VAL;
	char t[32];
	int i, e, d, bracket = 0, done = 0, slow = 0;
	s->trying = 1;
	e = resid(s, a, &fa, &sa);
	for (d = 0; e == E_UNITS && d <= 3; d++) {
		s->trial.dim = d;
		e = resid(s, a, &fa, &sa);
	}
	if (e && (e = resid(s, a += h, &fa, &sa)))
		return e;
	b = a + h;
	if ((e = probe(s, a, &b, &fb, &sb)))
		return e;
	tol = 1e-9 * fmax(sa, sb);
	for (i = 0; i < 300 && !(done = fb == 0); i++) {
		bracket |= (fa < 0) != (fb < 0);
		if (!bracket && fb == fa)
			return -1;
		if (bracket && fabs(b - a) < w / 2)
			w = fabs(b - a), slow = 0;
		/* bisect when the bracket stops halving */
		c = bracket && ++slow > 3 ? a + (b - a) / 2 : b - fb * (b - a) / (fb - fa);
		if (bracket && !(c > fmin(a, b) && c < fmax(a, b)))
			c = a + (b - a) / 2;
		if (bracket && (done = !(c > fmin(a, b) && c < fmax(a, b))))
			break;
		if (probe(s, b, &c, &fc, &sb))
			return -1;
		if (!bracket || (fc < 0) != (fb < 0))
			a = b, fa = fb;
		else
			fa /= 2;
		b = c, fb = fc;
		if ((done = fabs(b - a) <= 1e-15 * (fabs(b) + h)))
			break;
	}
	if (!done || !(fabs(fb) <= fmax(tol, 1e-9 * sb)))
		return -1;
	/* a rounder number that fits as well wins: 200000, not 199999.99999999997 */
	snprintf(t, sizeof t, "%.12g", b);
	c = s->trial.kind == V_DATE ? round(b) : strtod(t, NULL);
	if (s->trial.kind == V_DATE || (!resid(s, c, &fc, &sa) && fabs(fc) <= fabs(fb)))
		b = c;
	s->trial.re = b;
	return 0;
}

/* The equation lhs = rhs for the target: a side that is the target alone
 * is computed from the other side; else the root is searched for from the
 * target's value (-2: the target is not in the equation). */
static int equation(Scope *s, const Node *x, Value *r)
{
	const Node *l = x->kid[0], *k = x->kid[1];
	const Var *t = find(s, s->target);
	int e;
	if (l->type == N_VAR && !strcmp(s->e->names[l->var], s->target) && !uses(k, s->e, s->target))
		return eval(s, k, r);
	if (k->type == N_VAR && !strcmp(s->e->names[k->var], s->target) && !uses(l, s->e, s->target))
		return eval(s, l, r);
	if (!uses(x, s->e, s->target))
		return -2;
	if (t && !t->missing && (t->v.kind == V_REAL || t->v.kind == V_DATE))
		s->trial = t->v;
	if (!s->units)
		s->trial.dim = 0;
	s->eq = x;
	if (!(e = find_root(s)))
		*r = s->trial;
	return e;
}

static char *dup(const char *t)
{
	Buf b = { 0 };
	buf_puts(&b, t);
	return buf_take(&b);
}

/* Solve input: expression::target::name=value::... */
char *eng_solve_text(const char *input, int trig, int cal, int units)
{
	Scope s;
	char *in = dup(input), *p, *next, *eq, *expr = in, *out, t[64];
	EngExpr *e = NULL;
	Value v = v_real(0);
	int i = 0, k = 0;
	memset(&s, 0, sizeof s);
	s.units = units;
	s.target = "";
	for (p = in; p && !k; p = next, i++) {
		if ((next = strstr(p, "::"))) {
			*next = 0;
			next += 2;
		}
		if (i == 1)
			s.target = p;
		else if (i > 1 && (eq = strchr(p, '=')) && eq != p) {
			*eq = 0;
			k = add_var(&s, p, eq + 1);
		}
	}
	eng_set = eng_orig;
	eng_set.degrees = trig == 0;
	cal_mode = cal >= 0 && cal <= 3 ? cal : 0;
	if (!k && !(k = eng_parse(expr, &e, &s.err))) {
		const Node *top = e->stmt[e->nstmt - 1];
		for (i = 0; !units && i < e->nstmt; i++)
			plain_tree(e->stmt[i]);
		s.e = e;
		if (top->type == N_BIN && top->op == OP_EQUATE)
			k = equation(&s, top, &v);
		else
			k = eng_eval(e, lookup, &s, &v, &s.err);
	}
	if (!strcmp(s.target, "Validation")) /* "" passes; else the validation's own text */
		out = dup(k ? expr : v.kind == V_STR ? v.str : v_is_num(&v) && (v.re || v.im) ? "" : expr);
	else if (!k)
		out = v.kind == V_STR ? dup(v.str) : eng_print(&v);
	else if (k == -2)
		out = error_text("the equation does not contain ", s.target);
	else if (k == -1)
		out = error_text("no solution found for ", s.target);
	else if (s.missing)
		out = error_text("no value for ", s.missing);
	else if (k == E_UNKNOWN && s.err.pos >= 0) {
		snprintf(t, sizeof t, "%.*s", (int)strspn(expr + s.err.pos, "abcdefghijklmnopqrstuvwxyz"
		         "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_"), expr + s.err.pos);
		out = error_text("Unknown name: ", t);
	} else
		out = error_text(eng_errmsg(k), "");
	eng_free(e);
	v_free(&v);
	for (i = 0; i < s.n; i++)
		v_free(&s.var[i].v);
	free(s.var);
	free(in);
	eng_restore();
	cal_mode = 0;
	return out;
}
