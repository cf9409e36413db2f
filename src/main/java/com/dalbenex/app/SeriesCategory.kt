package com.dalbenex.app

/**
 * A series category is a category of the same shape as a movie one, so the series screen uses
 * MovieCategory and its adapter (see SeriesCategoryAdapter).
 */
typealias SeriesCategory = MovieCategory
