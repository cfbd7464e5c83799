package com.alnolia.phone.data.request.vos;

import com.alnolia.phone.data.Movie;

/**
 * One section of a template: its title and its movies.
 */
public class Polymerization {
    public String title;
    public Movie[] movies;
}
