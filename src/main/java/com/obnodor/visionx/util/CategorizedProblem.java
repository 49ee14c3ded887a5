package com.obnodor.visionx.util;

/**
 * Contains information about one error.
 */
public class CategorizedProblem
{

	 /** the category of the error. */
 private String category;   
 
 /** the problem itself. */
 private Problem problem;    
 
 /**
  * Creates a new {@link CategorizedProblem} with given arguments.
  * 
  * @param pCategory the category
  * @param pProblem the problem
  */
 public CategorizedProblem(String pCategory, Problem pProblem)
 {
    category = pCategory;
    problem = pProblem;
 }

 /**
  * Returns the category.
  * 
  * @return the category
  */
 public String getCategory()
 {
    return category;
 }
 
 /**
  * Returns the problem.
  * 
  * @return the problem
  */
 public Problem getProblem()
 {
    return problem;
 }

}
