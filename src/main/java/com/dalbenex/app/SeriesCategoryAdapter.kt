package com.dalbenex.app

/**
 * The series screen's category chips work as the movie screen's do.
 */
typealias SeriesCategoryAdapter = MovieCategoryAdapter
