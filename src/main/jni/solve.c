/* solve.c - the template side: table text. */
#include <stdlib.h>
#include <string.h>
#include "engine.h"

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
