/* registry.c - the list of engine modules and function lookup.
 * A feature file adds its module (functions and hooks) to eng_modules. */
#include <string.h>
#include "engine.h"

const EngModule *const eng_modules[] = {
	&eng_core_module,
	&eng_tmpl_module,
	&eng_matrix_module,
	&eng_stats_module,
	&eng_complex_module,
	&eng_prog_module,
	&eng_calculus_module,
	NULL
};

const EngFunc *eng_func_by_name(const char *name, size_t len)
{
	const EngModule *const *m;
	const EngFunc *f;
	size_t i;
	for (m = eng_modules; *m; m++)
		for (f = (*m)->funcs; f && f->fn; f++) {
			if (!f->name || strlen(f->name) != len)
				continue;
			for (i = 0; i < len; i++) {
				char a = name[i], b = f->name[i];
				if (a >= 'A' && a <= 'Z')
					a += 32;
				if (b >= 'A' && b <= 'Z')
					b += 32;
				if (a != b)
					break;
			}
			if (i == len)
				return f;
		}
	return NULL;
}

const EngFunc *eng_func_by_id(int id)
{
	const EngModule *const *m;
	const EngFunc *f;
	for (m = eng_modules; *m; m++)
		for (f = (*m)->funcs; f && f->fn; f++)
			if (f->id == id && id >= 0)
				return f;
	return NULL;
}
